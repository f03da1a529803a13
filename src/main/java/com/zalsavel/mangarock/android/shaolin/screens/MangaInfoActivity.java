package com.zalsavel.mangarock.android.shaolin.screens;

/**
 * The manga info screen that the lists open, with the extras manga_id, source_id, current_tab
 * and downloaded_mode. Declared here so that the lists opening it build; its summary and chapter
 * tabs come with the Browse screens.
 */
public class MangaInfoActivity extends BaseMRFragmentActivity {
}
