/*
 * Maps a language code to five fixed native strings that the biometric prompt and the daily
 * reminder use. Callers read the array by position, so every branch must keep the same five
 * entries in the same order. A null or unlisted code falls through to the English default.
 */
package studio.renmelio.reserve369;

/**
 * Native texts in the page's languages. Index 0: subtitle of the prompt that turns quick unlock
 * on; 1: subtitle of the unlock prompt; 2: its cancel button; 3: reminder when few codes are left;
 * 4: reminder when a backup is due.
 */
final class AppLanguages {
  /**
   * The class holds only the static lookup, so no instance is ever made.
   */
  private AppLanguages() {}

  /**
   * Returns a new array on every call; any language outside the page's list gets English.
   */
  static String[] words(String language) {
    // Null is turned into "en" before the switch, because switching on a null String throws
    // NullPointerException. "en" has no case of its own and lands in default. Matching is exact
    // and case sensitive, so "RU" or a tag such as "pt-BR" also gets English.
    return switch (language == null ? "en" : language) {
      // Each case builds a fresh array, so a caller that edits its copy cannot change what later
      // calls return. DeviceUnlockTest checks entries 0 and 1 as prompt subtitles. ReminderJob
      // joins entries 3 and 4 with one space when both reminders apply.
      case "ru" -> new String[] {"Подтвердите, чтобы включить быстрый вход",
          "Подтвердите, чтобы открыть хранилище", "Отмена",
          "Осталось мало резервных кодов.", "Пора сделать резервную копию."};
      case "de" -> new String[] {"Bestätigen, um die Schnellentsperrung einzuschalten",
          "Bestätigen, um den Tresor zu entsperren", "Abbrechen",
          "Es sind nur noch wenige Reservecodes übrig.", "Zeit für eine Sicherung."};
      case "fr" -> new String[] {"Confirmez pour activer le déverrouillage rapide",
          "Confirmez pour déverrouiller le coffre", "Annuler",
          "Il ne reste que quelques codes de secours.", "Il est temps de faire une sauvegarde."};
      case "es" -> new String[] {"Confirma para activar el desbloqueo rápido",
          "Confirma para desbloquear la bóveda", "Cancelar",
          "Quedan pocos códigos de reserva.", "Es hora de hacer una copia de seguridad."};
      // These strings are right to left, but that only affects how they are shown; the array order
      // is still index order.
      case "he" -> new String[] {"אשרו כדי להפעיל פתיחה מהירה", "אשרו כדי לפתוח את הכספת",
          "ביטול", "נותרו מעט קודים רזרביים.", "הגיע הזמן לגבות."};
      case "pt" -> new String[] {"Confirme para ativar o desbloqueio rápido",
          "Confirme para desbloquear o cofre", "Cancelar",
          "Restam poucos códigos de reserva.", "É hora de fazer um backup."};
      case "it" -> new String[] {"Conferma per attivare lo sblocco rapido",
          "Conferma per sbloccare la cassaforte", "Annulla",
          "Restano pochi codici di riserva.", "È ora di fare un backup."};
      case "pl" -> new String[] {"Potwierdź, aby włączyć szybkie odblokowanie",
          "Potwierdź, aby odblokować sejf", "Anuluj",
          "Zostało niewiele kodów zapasowych.", "Czas zrobić kopię zapasową."};
      case "uk" -> new String[] {"Підтвердьте, щоб увімкнути швидкий вхід",
          "Підтвердьте, щоб відкрити сховище", "Скасувати",
          "Залишилося мало резервних кодів.", "Час зробити резервну копію."};
      case "tr" -> new String[] {"Hızlı kilit açmayı etkinleştirmek için onaylayın",
          "Kasanın kilidini açmak için onaylayın", "İptal",
          "Az sayıda yedek kod kaldı.", "Yedekleme zamanı geldi."};
      case "zh" -> new String[] {"确认以开启快速解锁", "确认以解锁保险库", "取消",
          "备用代码所剩不多。", "该备份了。"};
      case "ja" -> new String[] {"確認してクイックロック解除をオンにします",
          "確認して保管庫のロックを解除します", "キャンセル",
          "予備コードが残りわずかです。", "バックアップの時期です。"};
      case "ko" -> new String[] {"확인하여 빠른 잠금 해제를 켜세요", "확인하여 보관함 잠금을 해제하세요",
          "취소", "예비 코드가 얼마 남지 않았습니다.", "백업할 때입니다."};
      case "hi" -> new String[] {"त्वरित अनलॉक चालू करने के लिए पुष्टि करें",
          "वॉल्ट अनलॉक करने के लिए पुष्टि करें", "रद्द करें",
          "कुछ ही रिज़र्व कोड बचे हैं।", "बैकअप बनाने का समय हो गया है।"};
      case "id" -> new String[] {"Konfirmasi untuk mengaktifkan buka kunci cepat",
          "Konfirmasi untuk membuka brankas", "Batal",
          "Hanya tersisa sedikit kode cadangan.", "Saatnya membuat cadangan."};
      case "vi" -> new String[] {"Xác nhận để bật mở khóa nhanh", "Xác nhận để mở khóa kho",
          "Hủy", "Chỉ còn ít mã dự phòng.", "Đã đến lúc sao lưu."};
      // The Thai reminder texts end without a full stop, unlike most branches. ReminderJob still
      // joins them with a single space.
      case "th" -> new String[] {"ยืนยันเพื่อเปิดการปลดล็อกด่วน", "ยืนยันเพื่อปลดล็อกตู้นิรภัย",
          "ยกเลิก", "เหลือรหัสสำรองอีกไม่กี่รหัส", "ถึงเวลาสำรองข้อมูลแล้ว"};
      // Reached for "en", for null after the mapping above, and for every code without its own
      // case.
      default -> new String[] {"Confirm to turn on quick unlock", "Confirm to unlock your vault",
          "Cancel", "Only a few reserve codes are left.", "It is time to make a backup."};
    };
  }
}
