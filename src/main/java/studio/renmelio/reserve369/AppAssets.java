/*
 * Supplies the fixed list of asset file names bundled with the app: pages, scripts, styles, locale
 * files, icons and the OCR engine files with their licence notices.
 */
package studio.renmelio.reserve369;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class AppAssets {
    /**
     * Builds a new HashSet on every call, so a caller may add or remove names without changing
     * what later calls return. Entries under ocr/ are relative paths with slash separators.
     */
    static Set<String> names() {
        return new HashSet<>(Arrays.asList(
                "all-locales.js", "app.js", "auth-locales.js", "brand-intro.css",
                "brand-intro.js", "choice-dialog.js", "code-scanner.js",
                "i18n.js", "icon-192.png", "icon-512.png", "icon.svg",
                "index.html", "language-picker.css", "language-picker.js",
                "locales.js", "manifest.webmanifest", "ocr/NOTICE.txt",
                "ocr/core/LICENSE", "ocr/core/tesseract-core-lstm.wasm.js",
                "ocr/core/tesseract-core-relaxedsimd-lstm.wasm.js",
                "ocr/core/tesseract-core-simd-lstm.wasm.js",
                "ocr/lang/eng.traineddata", "ocr/tesseract/LICENSE.md",
                "ocr/tesseract/tesseract.min.js",
                "ocr/tesseract/tesseract.min.js.LICENSE.txt",
                "ocr/tesseract/worker.min.js",
                "ocr/tesseract/worker.min.js.LICENSE.txt", "platform.js",
                "pricing.js", "pro-locales.js", "pro.js", "scan-codes.js",
                "screen-photo.js", "storage.js", "style.css", "sync.js",
                "text-codes.js", "themed-select.css", "themed-select.js",
                "vault.js"
        ));
    }
}
