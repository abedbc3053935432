// Replacement, written for this project, of OnLanguageListener from com.github.getActivity:MultiLanguages
// (served only by JitPack).
package com.hjq.language;

import java.util.Locale;

public interface OnLanguageListener {
    void onAppLocaleChange(Locale oldLocale, Locale newLocale);

    void onSystemLocaleChange(Locale oldLocale, Locale newLocale);
}
