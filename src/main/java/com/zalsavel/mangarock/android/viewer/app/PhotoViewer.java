/*
 * Shows the pages of one manga chapter at a time and lets the reader page, scroll and move between
 * chapters. onCreate reads a ReaderInfo from the intent or the saved state and asks the shared
 * ReaderController to open the chapter. The controller answers through onChapterLoaded or
 * onChapterError, and both lead to loadChapter. loadChapter builds or refills a PhotoPager,
 * installs it as the page source of the ViewerController and resumes the viewer. Download
 * callbacks update the progress bar and a per-task status table that loadChapter reads. Control
 * visibility, debounced refreshes and chapter navigation are posted as uiHandler messages. Because
 * loads depend on both, createUiHandler and createPhotoListener run before the first load.
 */
package com.zalsavel.mangarock.android.viewer.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.LongSparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.viewer.ui.GLRootView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.BannerAdManager;
import unnamed.ColorUtil;
import unnamed.ContentPane;
import unnamed.ContentRoot;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.LazyComponents;
import unnamed.NetworkChecker;
import unnamed.OrientationLocker;
import unnamed.PhotoItem;
import unnamed.PhotoPager;
import unnamed.PhotoViewerAd;
import unnamed.PhotoViewerBottomControls;
import unnamed.PhotoViewerTopControls;
import unnamed.ChapterViewInfo;
import unnamed.Photo;
import unnamed.ReaderController;
import unnamed.ReaderInfo;
import unnamed.ImageJobRunner;
import unnamed.ScreenNotification;
import unnamed.ServiceAccessors;
import unnamed.SettingPopup;
import unnamed.UiHandler;
import unnamed.ViewMode;
import unnamed.ViewerController;

/**
 * Activity showing the pages of a chapter.
 * <ul>
 * <li>The {@link #photoIndex} field holds the index of the page being displayed.
 * Its initial value comes from the intent or the saved state.</li>
 * <li>User can choose between slide and stream mode</li>
 * </ul>
 */
@SuppressLint("NewApi")
public class PhotoViewer extends
		BaseMRFragmentActivity implements
		DialogInterface.OnCancelListener,
		DownloadReceiver.TaskCompleteListener,
		DownloadReceiver.TaskStartListener,
		DownloadReceiver.RequestCompleteListener,
		ReaderController.ReaderListener,
		PhotoViewerTopControls.TopControlsListener,
		PhotoViewerBottomControls.BottomControlsListener,
		SettingPopup.SettingListener,
		ViewerController.ViewerCallback {

	/**
	 * The model the viewer controller draws pages from, with lifecycle hooks. showChapter assigns
	 * the PhotoPager here. isEmpty decides whether film mode may start and whether
	 * onContentChanged shows a photo.
	 */
	public interface PageSource extends ViewerController.PageModel {
		public void resume();
		public  void pause();
       public	boolean isEmpty();
	}

	/**
	 * Stays null until the first showChapter, so onPause, resumeViewer and updateAd check it
	 * before use.
	 */
	private PageSource pageSource;

	/**
	 * Message codes handled by uiHandler. MSG_REFRESH_BOTTOM carries a Photo in obj,
	 * MSG_NEW_CHAPTER_AVAILABLE carries a ChapterViewInfo, and MSG_LOAD_PREV_CHAPTER carries a
	 * Boolean. A code with no case reaches the AssertionError in handleMessage.
	 */
	private static final int	MSG_HIDE_CONTROLS				= 1;
	private static final int	MSG_LOADING_CHANGED				= 4;
	private static final int	MSG_CHECK_CONTROLS_ALLOWED		= 5;
	private static final int	MSG_UNFREEZE_ROOT				= 6;
	private static final int	MSG_SHOW_CONTROLS	     	    = 7;
    private static final int	MSG_REFRESH_BOTTOM				= 8;
	private static final int	MSG_REFRESH_PHOTO				= 11;
	private static final int	MSG_REFRESH_AFTER_BECOME_VISIBLE	= 12;
	private static final int	MSG_RESET_BACK_PRESS_COUNT	    = 15;
    private static final int	MSG_NEW_CHAPTER_AVAILABLE	    = 16;
    private static final int	MSG_CHECK_REFRESH_TIME				= 14;
    private static final int	MSG_LOAD_NEXT_CHAPTER			= 20;
    private static final int	MSG_LOAD_PREV_CHAPTER			= 21;
	/**
	 * REFRESH_DELAY (ms) is both the refresh debounce window and the wait before the root
	 * unfreezes. SHOW_TIMEOUT (ms) is how long controls stay up without interaction.
	 */
	private static final long	REFRESH_DELAY = 250;
	private static final long	SHOW_TIMEOUT = 3500;
	/**
	 * Set from the "is_debug" extra. When true, loadNextChapter and loadPrevChapter do nothing,
	 * and loadedOnline is forced false.
	 */
	public boolean debugMode = false;

	private ReaderInfo	    readerInfo;
	/**
	 * Written by the pager listener and by loadChapter. getResumePage derives the saved and
	 * returned page from it.
	 */
	private int	            photoIndex = 0;

	/**
	 * Starts true, so the first tap in the middle of the screen hides the controls.
	 */
	private boolean	        controlsVisible = true;
	private GLRootView  	glRootView;

	/**
	 * showPhoto compares by identity, and so does the MSG_REFRESH_BOTTOM handler. Setting it to
	 * null makes the next showPhoto treat the same item as new.
	 */
	private Photo	currentPhoto = null;

    /**
     * Set by setReadingDirection when the requested direction differs from the stored one. The
     * next onReadingDirectionChanged then skips saving to preferences and clears the flag.
     */
    private boolean	    readingDirectionChanging = false;
	/**
	 * Set by setPortrait, so the mode change it causes is not saved as the user's choice.
	 * onReadingModeChanged clears it.
	 */
	private boolean	    readingModeChangePending = false;
	/**
	 * While true, onPhotoChanged records the index but skips showing the photo and changing
	 * control visibility.
	 */
	private boolean	    suppressPhotoChange = false;
	/**
	 * True while a MSG_CHECK_REFRESH_TIME message is pending, so scheduleRefresh posts at most one
	 * at a time.
	 */
	private boolean	    refreshScheduled = false;
	/**
	 * No refresh deadline until scheduleRefresh sets one.
	 */
	private long	        refreshTime = Long.MAX_VALUE;
	/**
	 * Rotation lock state, toggled by onLockClick and mirrored on the top controls.
	 */
	private boolean	    locked = false;
	/**
	 * leftToRight is the direction in effect. savedLeftToRight is the one last stored in
	 * preferences, restored when slide mode returns.
	 */
	private boolean	    leftToRight = true;
	private boolean	    savedLeftToRight = leftToRight;
	private boolean	    zoomLocked = false;

	/**
	 * Ids of tasks that have started but not completed, and the final status of each completed
	 * task, keyed by task id.
	 */
	private Set<Long>               loadingIds = new HashSet<Long>();
	/**
	 * Because onTaskStart deletes the entry, a lookup with default -1 in loadChapter means no
	 * finished status for that run.
	 */
	private LongSparseArray<Integer>	downloadStatuses = new LongSparseArray<Integer>();

	/**
	 * Created in onCreate and supplies the image job runner through getJobRunner.
	 */
	private LazyComponents	    components;
	/**
	 * Given to the GL root as its orientation source, and locked or unlocked by onLockClick.
	 */
	private OrientationLocker	orientationSource;

	/**
	 * Shared ReaderController instance. This activity registers as its listener in onCreate and,
	 * in onDestroy, removes itself and releases it.
	 */
	private ReaderController	chapterLoader;
	/**
	 * Counts back presses for double-back-to-exit. MSG_RESET_BACK_PRESS_COUNT clears it 2000 ms
	 * after a first press.
	 */
	private int	                backPressCount = 0;
    private PhotoViewerTopControls topControls;
	private PhotoViewerBottomControls	bottomControls;
	private SettingPopup	settingsMenu;
    private ScreenNotification	screenNotification;

    private ContentPane contentPane;

	/**
	 * Moves from one own-height below into place (Y from 1 to 0 relative to self), used to bring
	 * the ad in. The 200 ms duration is set at the end of onCreate.
	 */
	private Animation	slideInAnimation = new TranslateAnimation(
			TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,
			TranslateAnimation.RELATIVE_TO_SELF, 1,
			TranslateAnimation.RELATIVE_TO_SELF, 0);
	/**
	 * The reverse move, sliding the ad down by its own height to hide it.
	 */
	private Animation	slideOutAnimation = new TranslateAnimation(
			TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0,
			TranslateAnimation.RELATIVE_TO_SELF, 0,
			TranslateAnimation.RELATIVE_TO_SELF, 1);

	/*
	 * Forwards layout size changes to the viewer controller.
	 */
	private final ContentPane	rootPane = new ContentPane() {
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// The controller is laid out at the pane's origin with the pane's size; for example,
			// left 0 and right 1080 give w = 1080.
			int w = right - left;
			int h = bottom - top;
			viewerController.layout(0, 0, w, h);
		}
	};
	/**
	 * Created by createUiHandler in onCreate. It is not created when onCreate takes the
	 * no-connection branch.
	 */
	private Handler	uiHandler;
    private PhotoPager pager;
	/**
	 * Download task of the chapter on screen. The download callbacks are matched against it.
	 */
	private long	taskId;

    public PhotoViewerTopControls getTopControls() {
        return topControls;
    }

	/**
	 * Returns the GL root view that the setContentView override looks up.
	 */
	public ContentRoot getContentRoot() {
		return glRootView;
	}

	/**
	 * Stores the pane, paints it with the photo background colour and installs it on the root.
	 * resumeViewer calls it with rootPane.
	 */
	protected void setContentPane(ContentPane content) {
		contentPane = content;
		content.setBackgroundColor(getBackgroundColor());
		getContentRoot().setContentPane(contentPane);
	}

	protected float[] getBackgroundColor() {
		// Converts the resource colour into the float array form that
		// ContentPane.setBackgroundColor takes.
		return ColorUtil.toColorArray(getResources().getColor(R.color.photo_background));
	}

	/**
	 * True while an open or reload is outstanding, which blocks onRefreshClick. Task completion
	 * for the current task, chapter errors and loadChapter with resetLoading clear it.
	 */
	private boolean	loadingChapter = false;
    private int	chapterId;
	/**
	 * Index of this chapter among chapterCount chapters. loadNextChapter and loadPrevChapter check
	 * their bounds against it.
	 */
	private int	chapterPosition;

	/**
	 * The first call creates the pager; later calls refill it with setPhotos and the new task id.
	 * Either way the listener, model and film mode are set again. Film mode starts only when
	 * requested and the source has pages. The controller is told when the start index is the first
	 * or last page. For 10 pages, index 0 notifies first and index 9 notifies last.
	 */
	private void showChapter(List<String> photoFiles, List<String> photoUrls, int index) {
		if (pager == null) {
			pager = new PhotoPager(this, viewerController, taskId, photoFiles, photoUrls, index, components, loadedOnline);
		} else {
			pager.setPhotos(photoFiles, photoUrls, index, taskId);
		}

		pager.setListener(photoListener);
		pageSource = pager;
		viewerController.setModel(pageSource);
		viewerController.setFilmMode(startInFilmstrip && !pageSource.isEmpty());
		// Direction is pushed to the pager only when it differs, for example after a direction
		// change made while a chapter was loading.
		if (pager.isLeftToRight() != leftToRight) {
			pager.setLeftToRight(leftToRight);
		}
		showPhoto(pager.getPhotoAt(index));
		// Because of the else-if, a one-page chapter opened at index 0 gets only notifyFirstPage.
		if (index == 0) {
			viewerController.notifyFirstPage();
		} else if (index == pageSource.getCount() - 1) {
			viewerController.notifyLastPage();
		}
	}

	/**
	 * True until the first loadChapter. onChapterError reloads only after that.
	 */
	private boolean	firstLoad = true;

	/**
	 * Creates the handler that processes the UI messages of this screen.
	 */
	private void createUiHandler() {
		// Each UI change in this screen passes through this handler, bound to the GL root view,
		// which serializes state changes and timed events.
		uiHandler = new UiHandler(glRootView) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
					case MSG_HIDE_CONTROLS:
						hideControls();
						break;
					// These codes are accepted without action so they do not reach the
					// AssertionError default.
					case MSG_LOADING_CHANGED:
					case 150:
						// Nothing to do for these
						break;
					case MSG_CHECK_CONTROLS_ALLOWED:
						hideControlsIfNotAllowed();
						break;
					case MSG_UNFREEZE_ROOT:
						glRootView.unfreeze();
						break;
					case MSG_SHOW_CONTROLS:
						showControlsIfAllowed();
						break;
					case MSG_REFRESH_BOTTOM:
						// A refresh posted for an earlier photo is dropped when the current photo
						// has changed since posting.
						Photo item = (Photo) message.obj;
						if (currentPhoto == item) {
							if (bottomControls != null) {
								bottomControls.refresh();
							}
						}
						break;
					case MSG_REFRESH_PHOTO:
						// Clearing currentPhoto first makes showPhoto see a change and refresh the
						// same item again.
						Photo current = currentPhoto;
						currentPhoto = null;
						showPhoto(current);
						break;
					case MSG_REFRESH_AFTER_BECOME_VISIBLE:
						refreshPendingPhoto();
						break;
					case MSG_CHECK_REFRESH_TIME:
						// The deadline may be pushed later by scheduleRefresh while this message is
						// pending. So when the message fires early it re-posts itself for the time
						// left. For example, a message posted at t=1000 fires at 1250, but a
						// second call at 1100 moved refreshTime to 1350, so it re-posts for 100 ms.
						long remaining = refreshTime - SystemClock.uptimeMillis();
						if (remaining <= 0) {
							// The flag is cleared before refreshing, so a later scheduleRefresh
							// posts a new check message.
							refreshScheduled = false;
							refreshPendingPhoto();
						} else {
							uiHandler.sendEmptyMessageDelayed(MSG_CHECK_REFRESH_TIME, remaining);
						}
						break;
					case MSG_RESET_BACK_PRESS_COUNT:
						// Fires 2000 ms after a first back press, so a second press after that
						// counts as a first press again.
						backPressCount = 0;
						break;
                    case MSG_NEW_CHAPTER_AVAILABLE:
                        logger.debug("PhotoViewer", "Handle new chapter opened");
                        // Dismisses the dialog before loading, whereas onChapterLoaded dismisses
                        // it after.
                        dismissProgressDialog();
                        ChapterViewInfo chapterInfo = (ChapterViewInfo) message.obj;
                        loadChapter(chapterInfo.getChapterCount(), chapterInfo.getTitle(), chapterInfo.getSubtitle(), chapterInfo.getPhotoUrls(), chapterInfo.getPhotoFiles(), chapterInfo.getPage(), chapterInfo.getTaskId(), chapterInfo.getChapterPosition(), chapterInfo.getChapterId(), chapterInfo.isDownloaded(), chapterInfo.getProgress());
                        break;
                    case MSG_LOAD_NEXT_CHAPTER:
                        loadNextChapter();
						break;
                    case MSG_LOAD_PREV_CHAPTER:
                        // The Boolean comes from requestPrevChapter and is passed on as the
                        // prefetch flag of loadPrevChapter.
                        Boolean shouldPrefetchNext = (Boolean) message.obj;
                        loadPrevChapter(shouldPrefetchNext);
                        break;
                    default:
					throw new AssertionError(message.what);
				}
			}
		};
	}

	/**
	 * Checks the page source's photo at position 0. On an ad page with the banner showing, a
	 * transparent placeholder the banner's size goes into the footer and the banner slides out and
	 * turns invisible. On a normal page, online and with the banner hidden, the placeholder is
	 * removed and the banner slides back in.
	 */
	private void updateAd() {
		if (adView != null && pageSource != null) {
			Photo photo = pageSource.getPhoto(0);
			if (photo != null) {
				logger.verbose("checkAd()" + photo.toString());
				if (photo instanceof PhotoViewerAd) {
					if (adView.isShown() || adView.getVisibility() == View.VISIBLE) {
						// The placeholder is built once and reused. onConfigurationChanged clears
						// it so the next one takes the new banner size.
						if (adPlaceholder == null) {
							adPlaceholder = new TextView(asContext());
							adPlaceholder.setWidth(adView.getWidth());
							adPlaceholder.setHeight(adView.getHeight());
							adPlaceholder.setBackgroundColor(Color.TRANSPARENT);
							adPlaceholder.setVisibility(View.VISIBLE);
						}
						footerLayout.addView(adPlaceholder);
						adView.clearAnimation();
						slideOutAnimation.reset();
						adView.startAnimation(slideOutAnimation);
						adView.setVisibility(View.INVISIBLE);
					}
				} else if (loadedOnline && !adView.isShown()) {
					footerLayout.removeView(adPlaceholder);
					adView.clearAnimation();
					slideInAnimation.reset();
					adView.startAnimation(slideInAnimation);
					adView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Notified by the {@link PhotoPager} when the current photo or its content
	 * changes.
	 */
	private PhotoPager.PhotoPagerListener	photoListener;

	/**
	 * Built in onCreate before any load, since showChapter attaches it to the pager.
	 */
	private void createPhotoListener() {
		photoListener = new PhotoPager.PhotoPagerListener() {
            @Override
            public void onPhotoChanged(final int index, final PhotoItem item) {
                // The old index is kept to tell a real page move from a report for the same page.
                final int oldIndex = photoIndex;
                photoIndex = index;
                logger.verbose("PhotoViewer", "onPhotoChanged");
                if (!suppressPhotoChange) {
                    if (item != null) {
                        // Shows the photo at position 0 of the page source, which getCurrentPhoto
                        // also treats as the current one, not the item argument.
                        final Photo photo = pageSource.getPhoto(0);
                        if (photo != null) {
                            showPhoto(photo);
                        }
                    }
                    // In film mode a page change brings the controls back. Out of film mode a move
                    // to another page hides them, for example 3 to 4 in slide mode. A report for
                    // the same index leaves them as they are.
                    if (!controlsVisible && viewerController.isFilmMode()) {
                        showControls();
                    }
                    if (controlsVisible && oldIndex != photoIndex
                            && !viewerController.isFilmMode()) {
                        logger.verbose("PhotoViewer", "oldIndex " + oldIndex
                                + " new Index" + index);
                        hideControls();
                    }
                    hideControlsIfNotAllowed();
                }
                // These run even when changes are suppressed: the ad follows the page, the bottom
                // controls refresh and the hide timer restarts.
                updateAd();
                onReady();
                scheduleAutoHide();
            }

			@Override
            public void onContentChanged(boolean empty) {
				if (!pageSource.isEmpty()) {
					final Photo photo = pageSource.getPhoto(0);
					if (photo != null) {
						showPhoto(photo);
					}
				}
			}

            @Override
            public void onPagesCleared() {

            }

        };
	}

	private boolean paused;
    /**
     * True when onCreate did not build the viewer. onDestroy then skips tearing down objects that
     * were never created.
     */
    private boolean	    noInternet;

	/**
	 * Number of photo files in the current chapter, set by loadChapter. It is the divisor for
	 * download percent, and a value of 0 or less counts as an empty chapter.
	 */
	private int pageTotal = 0;

	public boolean isViewerResumed() {
		return resumed;
	}

	/**
	 * True from resumeViewer until onPause.
	 */
	private boolean	resumed;
    /**
     * Result of the connection check in onCreate, forced false in debug mode. It decides ad
     * handling, the bottom controls' mode and the page offset in getResumePage.
     */
    private boolean	loadedOnline;
	private TextView	adPlaceholder;
	private AdView	    adView;
	private FrameLayout	footerLayout;

    private ViewerController viewerController;
    private boolean startInFilmstrip;
    /**
     * Window brightness from 0 to 1. A stored value of 0 counts as unset and is replaced from the
     * system setting in onCreate.
     */
    private float brightness;

    @Override
	public void onCreate(Bundle saved) {
		// Below API 16 fullscreen uses the window flag. From 16 up it uses the system UI flags set
		// later in onCreate.
		if (Build.VERSION.SDK_INT < 16) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(saved);
        Intent intent = getIntent();
        // A fresh start reads the intent. Recreation reads the ReaderInfo that onSaveInstanceState
        // updated with the current chapter and page.
        if (saved == null) {
            readerInfo = (ReaderInfo) intent.getSerializableExtra("reader_info");
        } else {
            readerInfo = (ReaderInfo) saved.getSerializable("reader_info");
        }

        noInternet = false;
        // Connection state 1, or offline a chapter already downloaded, builds the viewer. Otherwise
        // nothing below is created, and the activity finishes through onBackClick.
        loadedOnline = NetworkChecker.getConnectionState(true, true) == 1;
        if (loadedOnline || readerInfo != null && isDownloaded(readerInfo.getChapterId())) {
            // The ad manager is initialised only when the viewer is actually built.
            BannerAdManager.init(getApplicationContext());

			// The setContentView override also looks up glRootView, which the lines below use.
			setContentView(R.layout.viewer_main);
			ColorUtil.setup(this);

            components = new LazyComponents(getApplication());
            orientationSource = new OrientationLocker(this);

			// The controller becomes a child of rootPane, which resumeViewer installs as the
			// root's content pane.
			viewerController = new ViewerController(this);
            viewerController.setCallback(this);
			rootPane.addComponent(viewerController);
			glRootView.setOrientationSource(orientationSource);
			if (Build.VERSION.SDK_INT >= 16) {
				getWindow().getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

			createUiHandler();
			createPhotoListener();
            // The casts select the addListener overload for each listener interface. onDestroy
            // removes them the same way.
            DownloadReceiver.addListener((DownloadReceiver.TaskCompleteListener) this);
            DownloadReceiver.addListener((DownloadReceiver.TaskStartListener) this);
            DownloadReceiver.addListener((DownloadReceiver.RequestCompleteListener) this);

			// Runs before the controls and ad are set up below, so debug runs build them in their
			// offline form.
			if (intent.getBooleanExtra("is_debug", false)) {
				loadedOnline = false;
				debugMode = true;
			}

			chapterLoader = ReaderController.getInstance();
            chapterLoader.addListener(this);

			startInFilmstrip = intent.getBooleanExtra("start-in-filmstrip",
					false);

			// Initialize the controls
			RelativeLayout rootRelativeLayout = (RelativeLayout) findViewById(R.id.gl_root_layout);
			// The controls, settings popup, notifications, brightness and ad are set up only when
			// the layout holds this view.
			if (rootRelativeLayout != null) {
				bottomControls = new PhotoViewerBottomControls(this, this,
						rootRelativeLayout, loadedOnline);
				settingsMenu = new SettingPopup(this, this);
                topControls = new PhotoViewerTopControls(this, this, rootRelativeLayout);
				screenNotification = new ScreenNotification(this);
                brightness = AppPreferences.getViewerBrightness();
                logger.trace("mBrightness" + " " + brightness);
                // A stored 0 means no saved brightness, so the system value (0–255) is scaled and
                // capped at 0.7. For example, 102 gives 0.4 and 204 gives 0.8, capped to 0.7. If
                // the setting is missing, 0.7 is used.
                if (brightness == 0) {
                    try {
                        float brightnessValue = Settings.System.getInt(
								getContentResolver(),
								Settings.System.SCREEN_BRIGHTNESS);
                        brightness = Math.min(.7f, brightnessValue / 255);
                    } catch (Settings.SettingNotFoundException emd) {
                        brightness = 0.7f;
                    }
                }
                logger.trace("mBrightness" + " " + brightness);
                // The fraction becomes a percentage, for example 0.4 to 40. It moves the slider,
                // then onBrightnessChanged applies it to the window and stores it.
                setBrightnessControl(Math.round(100 * brightness));
                onBrightnessChanged(Math.round(100 * brightness));
                savedLeftToRight = AppPreferences.isViewerReadingDirection();
                logger.trace("On Create " + savedLeftToRight);
                // The stored direction equals savedLeftToRight here, so readingDirectionChanging
                // ends false and a resulting callback saves the same value.
                setReadingDirection(savedLeftToRight);
				// The popup learns the starting orientation. setPortrait marks the next mode
				// change as not user-made.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setPortrait(false);
				} else {
					setPortrait(true);
				}
				// In slide mode the direction option is shown and the stored direction restored.
				// In stream mode it is hidden and the direction forced to left-to-right.
				updateReadingDirectionUi(viewerController.isSlideMode());
				showViewModeNotification();
				adView = (AdView) findViewById(R.id.photoviewer_adViewBottom);
				footerLayout = (FrameLayout) findViewById(R.id.footer);
				if (!loadedOnline) {
					// Offline the banner is removed from the layout entirely.
					adView.setVisibility(View.GONE);
				}
				updateAd();
			}

			// With a ReaderInfo the chapter opens asynchronously under a progress dialog, and the
			// result arrives in onChapterLoaded or onChapterError. Without one, pages come
			// straight from the extras with chapter position 0, chapter id 1, loading reset and
			// progress 0.
			if (readerInfo != null) {
                showProgressDialog("", getString(R.string.common_Loading), true, this);
				loadReaderInfo(readerInfo);
			} else {
				ArrayList<String> photoFiles = intent
						.getStringArrayListExtra("photo_files");
				ArrayList<String> photoUrls = intent
						.getStringArrayListExtra("photo_urls");
				photoIndex = intent.getIntExtra("index-hint", 0);
				taskId = intent.getLongExtra("task_id", 0);
				chapterCount = intent
						.getIntExtra("number_of_chapters", 0);
				loadChapter(chapterCount, "", "", photoUrls, photoFiles,
                        photoIndex, taskId, 0, 1, true, 0);
			}
			slideInAnimation.setDuration(200);
			slideOutAnimation.setDuration(200);
        } else {
            // The page and chapter are still recorded so onBackClick returns them. With
            // loadedOnline false, getResumePage returns the page unchanged.
            noInternet = true;
            Toast.makeText(getApplicationContext(), R.string.connect_internet_to_read_manga, Toast.LENGTH_LONG).show();
            if (readerInfo != null) {
                photoIndex = readerInfo.getPage();
                chapterId = readerInfo.getChapterId();
            }
			onBackClick(null);
		}
	};

    private boolean isDownloaded(int chapterId) {
        // A chapter counts as downloaded only when the download service has a task for it and that
        // task's status is completed.
        DownloadTask task = ServiceAccessors.getDownloadService().getTaskByChapter(chapterId);
        return task != null && DownloadStatus.isCompleted(task.status);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
        // Only the chapter id and the page index are saved, and only with a ReaderInfo: a screen
        // opened from photo file extras is rebuilt from its intent
        if (readerInfo != null) {
            // Copies the current chapter and page in before serializing, so a chapter reached by
            // next or previous survives recreation. It uses photoIndex as is, unlike onStop and
            // onBackClick, which use getResumePage.
            readerInfo.setChapterId(chapterId);
            readerInfo.setPage(photoIndex);
            outState.putSerializable("reader_info", readerInfo);
        }
        super.onSaveInstanceState(outState);
    }

	private void loadReaderInfo(ReaderInfo aReaderInfo) {
		// Marks a load as outstanding, then opens the chapter from the primary source, or from the
		// fallback source when the primary is null.
		loadingChapter = true;
		if (aReaderInfo.getPrimarySource() != null) {
			chapterLoader.openChapter(aReaderInfo.getChapterId(),
					aReaderInfo.getPrimarySource(),
					aReaderInfo.getMangaId(),
					aReaderInfo.getPage(),
                    loadedOnline);
		} else {
			chapterLoader.openChapter(aReaderInfo.getChapterId(), aReaderInfo.getFallbackSource(),
                    aReaderInfo.getMangaId(), aReaderInfo.getPage(), loadedOnline);
		}
	}

    public void requestPrevChapter(boolean prevChapter) {
        // Loading is posted to the handler rather than run here. The flag reaches
        // chapterLoader.loadPrevChapter through loadPrevChapter.
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_LOAD_PREV_CHAPTER, prevChapter));
    }

    public void requestNextChapter() {
		uiHandler.sendEmptyMessage(MSG_LOAD_NEXT_CHAPTER);
    }

    /**
     * Loads next chapter
     */
    private void loadNextChapter() {
        if (!debugMode) {
            // The last chapter has position chapterCount - 1. With 5 chapters, position 4 only
            // shows the toast. Otherwise a dialog shows and the result comes back through
            // onChapterLoaded or onChapterError.
            if (chapterPosition >= chapterCount - 1) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.photoviewer_no_next_chapter),
                        Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog(
                        "",
                        getString(R.string.photoviewer_loading_next_chapter),
                        true, this);

                chapterLoader.loadNextChapter();
            }
        }
    }

    /**
     * Loads previous chapter
     */
    private void loadPrevChapter(boolean next) {
        if (!debugMode) {
            // Position 0 is the first chapter, so there is nothing earlier to load.
            if (chapterPosition <= 0) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.photoviewer_no_prev_chapter),
                        Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog(
                        "",
                        getString(R.string.photoviewer_loading_prev_chapter),
                        true, this);

                chapterLoader.loadPrevChapter(next);
            }
        }
    }
	
	@Override
	public void setContentView(int resId) {
		// Every content view set on this activity also refreshes the glRootView reference.
		super.setContentView(resId);
		glRootView = (GLRootView) findViewById(R.id.gl_root_view);
	}
	
	@Override
	public boolean isControlsVisible() {
		// On an ad page the controls report as hidden even when they are up.
		return controlsVisible && !(currentPhoto instanceof PhotoViewerAd);
	}

    /**
     * Schedules a refresh of the current photo after a short delay
     */
    private void scheduleRefresh() {
        // Each call moves the deadline. Only the first call posts a message, so a burst of calls
        // ends in a single refresh REFRESH_DELAY (250 ms) after the last one.
        refreshTime = SystemClock.uptimeMillis() + REFRESH_DELAY;
        if (!refreshScheduled) {
            refreshScheduled = true;
            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_REFRESH_TIME,
                    REFRESH_DELAY);
        }
    }

    /**
     * Refreshes the bottom controls if a photo is set
     */
    private void refreshPendingPhoto() {
        // Despite its name, it only asks the bottom controls to refresh for the current photo
        // through onReady.
        if (currentPhoto != null) {
			onReady();
        }
    }

    public boolean isFilmMode() {
        return viewerController.isFilmMode();
    }

    /**
     * Sets the current photo item and triggers a refresh of the bottom controls.
     */
    private void showPhoto(final Photo item) {
        // Setting the same item again does nothing. In film mode the refresh is debounced through
        // scheduleRefresh; otherwise it runs at once.
        if (currentPhoto != item) {
            currentPhoto = item;
			if (viewerController.isFilmMode()) {
                scheduleRefresh();
            } else {
                refreshPendingPhoto();
            }
        }
    }

    /**
     * Shows the controls at the screen edge with the triggering of relevant
     * {@link #uiHandler} messages
     */
    private void showControls() {
        // Acts only when hidden. It clears the low-profile and fullscreen system UI flags, posts a
        // bottom refresh, leaves lights-out mode and restarts the hide timer. onReady then posts
        // one more bottom refresh.
        if (!controlsVisible) {
            controlsVisible = true;
            topControls.show();
			if (Build.VERSION.SDK_INT >= 16) {
				getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

            uiHandler.obtainMessage(
                    MSG_REFRESH_BOTTOM, 0, 0, currentPhoto).sendToTarget();
            getContentRoot().setLightsOutMode(false);
            scheduleAutoHide();
            onReady();
        }
    }

	private void setImmersiveUi() {
		if (Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LOW_PROFILE
									| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

    /**
     * Hides the controls from the screen edge with the triggering of relevant
     * {@link #uiHandler} messages
     */
    private void hideControls() {
        // Hiding is skipped while the settings popup is showing, so neither taps nor the timeout
        // hide the controls then.
        if (controlsVisible && !settingsMenu.isShowing()) {
            controlsVisible = false;
            topControls.hide();
            setImmersiveUi();
            uiHandler.obtainMessage(
                    MSG_REFRESH_BOTTOM, 0, 0, currentPhoto).sendToTarget();
            getContentRoot().setLightsOutMode(true);
            // Dropping pending hide messages keeps a queued timeout from hiding again after a
            // manual hide.
            uiHandler.removeMessages(MSG_HIDE_CONTROLS);
            onReady();
        }
    }

    /**
     * Resets the auto-show-hide timeout so that the controls will disappear if
     * the user takes no action during that timeout
     */
    private void scheduleAutoHide() {
        // Removing first keeps at most one hide pending, so each interaction restarts the 3500 ms
        // countdown. Nothing is posted when paused or in film mode.
        uiHandler.removeMessages(MSG_HIDE_CONTROLS);
        if (!paused && !viewerController.isFilmMode()) {
            uiHandler.sendEmptyMessageDelayed(
                    MSG_HIDE_CONTROLS,
                    SHOW_TIMEOUT);
        }
    }

	private boolean isControlsAllowed() {
		return true;
	}

	/**
	 * will show the controls if allowed (currently always allowed)
	 */
	private void showControlsIfAllowed() {
		if (isControlsAllowed()) {
			showControls();
		}
	}

	@Override
	public void onTap(int x, int y) {
		logger.verbose("On Tap " + x + " " + getWindow().getDecorView().getWidth() );
		if (!viewerController.isFilmMode()) {
			int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
			if ((x > width * 0.7)) {
				logger.verbose("Go next " + x + " " + width);
				if (viewerController.isSlideMode()) {
					if (viewerController.slideNext()) {
						return;
					}

				} else if (viewerController.canScroll()) {
                    // Stream mode scrolls forward by three quarters of the window height, for
                    // example 1200 px on a 1600 px tall window, then redraws.
                    viewerController.scrollBy(0, -height*3/4);
					viewerController.refresh();
					return;
				}
				// At the last slide, or when stream mode cannot scroll, the tap asks for the
				// chapter that follows in reading direction.
				onNextPage();
			} else if ((x < getWindow().getDecorView().getWidth() * 0.3)) {
				logger.verbose("Go previous " + x + " " + getWindow().getDecorView().getWidth());

				if (viewerController.isSlideMode()) {
					if (viewerController.slidePrevious()) {
						return;
					}
				} else if (viewerController.canScroll()) {
					viewerController.scrollBy(0, height*3/4);
					viewerController.refresh();
					return;
				}

                // At the first page, the left edge maps to the previous chapter when reading
                // left-to-right (with the prefetch flag true, unlike onPrevPage) and to the next
                // chapter when reading right-to-left.
                if (leftToRight) {
                    requestPrevChapter(true);
                } else {
                    requestNextChapter();
                }
            }
        }
        toggleControls();
    }

    private void toggleControls() {
		// Hides when visible; otherwise shows when allowed.
		if (controlsVisible) {
			hideControls();
		} else if (isControlsAllowed()) {
			showControls();
		}
	}

	/**
	 * will hide the controls if not allowed (currently never happens as the
	 * controls are always allowed)
	 */
	private void hideControlsIfNotAllowed() {
		if (!isControlsAllowed()) {
			hideControls();
		}
	}

	@Override
	public void showControlsRequest() {
		// Posted rather than run directly, so showing happens from the handler.
		uiHandler.sendEmptyMessage(MSG_SHOW_CONTROLS);
	}

	@Override
	public void onLoadingChanged(boolean loading) {
		// The loading flag travels in arg1, but the handler takes no action on this message.
		uiHandler.obtainMessage(
                MSG_LOADING_CHANGED, loading ? 1 : 0 , 0)
          .sendToTarget();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		screenNotification.onPause();
		// The root is unfrozen and the pending unfreeze dropped, so a stale MSG_UNFREEZE_ROOT
		// cannot fire after pausing. Hide and bottom refresh messages are cleared, then onReady
		// posts a fresh refresh.
		getContentRoot().unfreeze();
		uiHandler.removeMessages(MSG_UNFREEZE_ROOT);
		if (pageSource != null) {
			pageSource.pause();
		}
		viewerController.pause();
		uiHandler.removeMessages(MSG_HIDE_CONTROLS);
		uiHandler.removeMessages(MSG_REFRESH_BOTTOM);
		onReady();
	}

	@Override
	public void refreshView() {
		// Unfreezes the GL root so it draws again.
		getContentRoot().unfreeze();
	}

	@Override
	public void onFilmModeChanged(boolean filmMode) {
		logger.verbose("PhotoViewer", "onFilmModeChanged " + filmMode);
		onReady();
		// Film mode keeps the controls up. Leaving it restarts the hide countdown.
		if (filmMode) {
			uiHandler.removeMessages(MSG_HIDE_CONTROLS);
		} else {
			scheduleAutoHide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        resumeViewer();

	}

	private void resumeViewer() {
		if (pageSource != null) {
			// The root stays frozen while the content pane is swapped and the sources resume, then
			// unfreezes REFRESH_DELAY (250 ms) later. This does nothing until a page source exists;
			// loadChapter calls it again after each load.
			getContentRoot().freeze();
			resumed = true;
			setContentPane(rootPane);
			pageSource.resume();
			viewerController.resume();
			onReady();
			// When the controls were hidden before pausing, the hidden state is reapplied to the
			// top controls, system UI and root.
			if (!controlsVisible) {
				topControls.hide();
				setImmersiveUi();
				getContentRoot().setLightsOutMode(true);
			}
			uiHandler.sendEmptyMessageDelayed(MSG_UNFREEZE_ROOT,
					REFRESH_DELAY);
		}
	};

	@Override
	public void onDestroy() {
		logger.trace("On Destroy" + " " + leftToRight + " " + brightness);
        // Teardown runs only when onCreate built the viewer, since otherwise these objects were
        // never created.
        if (!noInternet) {
			getContentRoot().setOrientationSource(null);

			if (bottomControls != null) {
				bottomControls.onDestroy();
			}

            logger.debug("PhotoViewer", "Unregistering broadcast receiver...");
            DownloadReceiver.removeListener((DownloadReceiver.TaskCompleteListener) this);
            DownloadReceiver.removeListener((DownloadReceiver.TaskStartListener) this);
            DownloadReceiver.removeListener((DownloadReceiver.RequestCompleteListener) this);

            // Drops every pending message, so no delayed hide, refresh or chapter load runs after
            // destroy.
            uiHandler.removeCallbacksAndMessages(null);
			chapterLoader.removeListener(this);
			chapterLoader.release();
			screenNotification.onDestroy();
			settingsMenu.onDestroy();
			releasePager();
		}
		super.onDestroy();
	};

	private void releasePager() {
        // Releases the pager and clears the reference so a later showChapter would build a new
        // one.
        if (pager != null) {
            pager.release();
        }
        pager = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("PhotoViewer onStart()");

		// Screen analytics are sent only outside internal builds.
		if (!AppConfig.isInternalBuild()) {
			EasyTracker.getInstance().activityStart(this);
			EasyTracker.getInstance().getTracker()
					.sendView("Android - PhotoViewer");       
		}

    }

	@Override
	public void onStop() {
		super.onStop();
		screenNotification.onStop();
		settingsMenu.onStop();
		logger.trace("PhotoViewer onStop()");
		// Saves the reading position with the adjusted resume page on every stop.
		chapterLoader.saveReadingPosition(chapterId, getResumePage());

		if (!AppConfig.isInternalBuild()) {
			EasyTracker.getInstance().activityStop(this);
		}        
    }

    @Override
    public void onReady() {
        // Posts a bottom refresh for the current photo. With no controls or no photo it only logs.
        // The handler drops the refresh if the photo changes before it runs.
        if (bottomControls == null) {
            logger.verbose("PhotoViewer",
                    "refreshBottomControlsWhenReady mBottomControls is null");
        } else {
            final Photo item = currentPhoto;
            if (item != null) {
                uiHandler.obtainMessage(
                        MSG_REFRESH_BOTTOM, 0,0, item).sendToTarget();
            } else {
                logger.verbose("PhotoViewer",
                        "refreshBottomControlsWhenReady currentPhoto is null");
            }
        }
    }

	public ImageJobRunner getJobRunner() {
		return components.getJobRunner();
	}

	private void setDownloadProgress (int pagesDownloaded) {
        // Integer percent of pages downloaded; for example, 7 of 20 gives 35 and 1 of 3 gives 33.
        // With no pages it reports 0 instead of dividing by zero.
        if (pageTotal > 0) {
            int progress = pagesDownloaded * 100 / pageTotal;
            logger.debug("PhotoViewer",
                    "Download percentage: " + progress);
            setChapterProgress(progress);
        } else {
            setChapterProgress(0); 
        }
	}

    private void showDownloadStatus(int state) {
		// An error on a chapter with pages shows the failure toast. A chapter with no pages shows
		// the empty toast whatever the state. Otherwise nothing is shown, as with the -1 that
		// loadChapter passes when there is no status.
		if (DownloadStatus.isError(state) && pageTotal > 0) {
			Toast.makeText(getApplicationContext(),
						   getString(R.string.photoviewer_download_failed),
						   Toast.LENGTH_SHORT).show();			
		} else if (pageTotal <= 0) { 
			Toast.makeText(getApplicationContext(),
						   getString(R.string.photoviewer_empty_chapter),
						   Toast.LENGTH_SHORT).show();
        }                    
    }

    @Override
    public void onTaskComplete(int priority, int status, long taskId, int progress) {
        // Completion affects loading state and toasts only for the current task. Every task's
        // final status is recorded, so loadChapter can report a task that finished before the
        // chapter was shown.
        if (taskId == this.taskId) {
            loadingChapter = false;
            showDownloadStatus(status);
        }
		// Every finished task leaves the running set and records its final status, whichever
		// chapter it belongs to.
		loadingIds.remove(taskId);
		downloadStatuses.put(taskId, status);
    }

    @Override
    public void onTaskStart(int priority, int status, long taskId) {
		// Marks the task running and clears any status from an earlier run, so loadChapter does
		// not report a stale result.
		loadingIds.add(taskId);
		downloadStatuses.delete(taskId);
    }

    @Override
    public void onRequestComplete(int priority, long creatorId, long requestId, String url, int status, int progress) {
        // Only requests created by the current chapter's task count. Completed requests go to the
        // pager and update progress, errors go only to the pager, and other statuses are ignored.
        if (creatorId == taskId) {
            logger.trace("PhotoViewer", "onRequestComplete() callback: " + url);
            if (DownloadStatus.isCompleted(status)) {
                logger.trace("PhotoViewer", "onRequestComplete() succeed to download image: " + url);
                if (pager != null) {
                    pager.onRequestComplete(creatorId, requestId, url, status);
					// The callback's progress is the numerator over pageTotal in
					// setDownloadProgress.
					setDownloadProgress(progress);
                }
            } else if (DownloadStatus.isError(status)) {
                logger.trace("PhotoViewer", "onRequestComplete() fail to download image: " + url);
                if (pager != null) {
                    pager.onRequestComplete(creatorId, requestId, url, status);
                }
            }
        }
    }
  
    @Override
    public void onChapterLoaded(ChapterViewInfo chapterInfo) {
        logger.info("PhotoViewer", "New chapter opened");

        // Loads first, then dismisses the dialog shown by loadReaderInfo, loadNextChapter,
        // loadPrevChapter or onRefreshClick.
        loadChapter(chapterInfo.getChapterCount(), chapterInfo.getTitle(), chapterInfo.getSubtitle(), chapterInfo.getPhotoUrls(),
                    chapterInfo.getPhotoFiles(), chapterInfo.getPage(), chapterInfo.getTaskId(), chapterInfo.getChapterPosition(),
                    chapterInfo.getChapterId(), chapterInfo.isDownloaded(), chapterInfo.getProgress());
        dismissProgressDialog();
    }

    @Override
    public void onChapterError(ChapterViewInfo chapterInfo, Throwable e) {
        dismissProgressDialog();
        // Clearing the flag lets the user retry with the refresh button.
        loadingChapter = false;
        Toast.makeText(getApplicationContext(),
                       getString(R.string.photoviewer_chapter_load_failed),
                       Toast.LENGTH_SHORT).show();
        // An error on the first load just reports it. Later errors reload the chapter from the
        // ChapterViewInfo passed in.
        if (!firstLoad) {
            loadChapter(chapterInfo.getChapterCount(), chapterInfo.getTitle(), chapterInfo.getSubtitle(), chapterInfo.getPhotoUrls(),
                        chapterInfo.getPhotoFiles(), chapterInfo.getPage(), chapterInfo.getTaskId(), chapterInfo.getChapterPosition(),
                        chapterInfo.getChapterId(), chapterInfo.isDownloaded(), chapterInfo.getProgress());
        }
    }

    /**
     * The single path that puts a chapter on screen. It resets the controller, records the counts
     * and ids, fills the pager, then resumes the viewer and updates the title, progress and any
     * recorded final status. resetLoading clears loadingChapter at once; onChapterLoaded passes
     * isDownloaded, so a chapter still downloading stays loading until its task completes.
     */
    private void loadChapter(final int chapterCount, final String title,
                             final String subTitle, List<String> photoUrls,
                             List<String> photoFiles, final int readerPosition,
                             final long taskId, final int chapterPosition,
                             final int chapterId, boolean resetLoading,
                             int progress) {
        if (!AppConfig.isInternalBuild()) {           
            EasyTracker.getInstance().getTracker()
                    .sendEvent("load chapter", readerInfo != null ? readerInfo.getMangaName() : title, title, 1L);
        }
		// Resetting before the new pages arrive keeps the previous chapter's scroll position from
		// carrying over.
		viewerController.reset();
		viewerController.resetScroll();
        // pageTotal counts the file list, not the URL list.
        pageTotal = photoFiles.size();
        this.photoIndex = readerPosition;

        logger.verbose("reload " + readerPosition + " mCurrent "
                + this.photoIndex);
        if (photoUrls != null) {
            logger.verbose("reload " + photoUrls.toString());
        }
        if (photoFiles != null) {
            logger.verbose("reload " + photoFiles.toString());
        }

        this.chapterCount = chapterCount;
        this.taskId = taskId;
        if (resetLoading) {
          loadingChapter = false;
        }
        this.chapterPosition = chapterPosition;
        this.chapterId = chapterId;

        showChapter(photoFiles, photoUrls,
                    photoIndex);
        if (firstLoad) {
            firstLoad = false;
            onReady();
        }
        updateAd();
        // resumeViewer is what installs rootPane and resumes the new source. Before the first load
        // it did nothing because there was no page source.
        resumeViewer();
        setChapterTitle(title);
        setChapterSubtitle(subTitle);
        setDownloadProgress(progress);
		// Reports a final status recorded before the chapter was shown. -1 stands for no recorded
		// status.
		showDownloadStatus(downloadStatuses.get(this.taskId, -1));
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    public Photo getCurrentPhoto() {
        // Position 0 of the pager is treated as the current photo, as in updateAd and
        // onPhotoChanged.
        return pager != null ? pager.getPhoto(0) : null;
    }

    public Photo getPhoto(final int pos) {
        return pager != null ? pager.getPhoto(pos) : null;
    }

    public int getPhotoCount() {
        return pager != null ? pager.getCount() : 0;
    }


    @Override
    public boolean onRefreshClick(View v) {
        // The loadingChapter guard keeps repeated taps from starting overlapping reloads. The
        // chapter reopens at the page on screen, counted as when it is saved.
        if (!loadingChapter) {
            this.loadingChapter = true;
            this.showProgressDialog(
                    "",
                    getString(R.string.common_Loading),
                    true, this);
			// Progress resets to 0 before the reload starts counting again.
			setDownloadProgress (0);
			chapterLoader.reloadChapter(getResumePage());
        }
        scheduleAutoHide();
		return false;
    }

    @Override
    public boolean onLockClick(View v) {
        // Toggles the orientation lock, shows the matching notification and keeps the controls up
        // for another full timeout.
        locked =  !locked;
        if (locked) {
            orientationSource.lock();
            showScreenNotification(R.drawable.photoviewer_notification_locked_rotation);
        } else {
            orientationSource.unlock();
            showScreenNotification(R.drawable.photoviewer_notification_unlocked_rotation);
        }
        scheduleAutoHide();
		topControls.setRotationLocked(locked);
		return true;
    }

    private void showScreenNotification(final int res) {
        // Posted through the root view, so the notification shows on its next turn. Nothing is
        // shown when the layout lacks gallery_root.
        View root = findViewById(R.id.gallery_root);
        if (root != null) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    screenNotification.showNotification(res);
                }
            });
        }
    }

	@Override
	public boolean onSettingClick(View v) {
		logger.verbose("PhotoViewer",
				"OnSettingButtonClicked" + " " + settingsMenu.isShowing());
		// Opens the popup at the top controls' settings anchor, or closes it if it is already
		// open.
		if (settingsMenu.isShowing()) {
			settingsMenu.dismiss();
		} else {
			settingsMenu.show(topControls.getSettingsAnchor());
		}
		return true;
	}

	@Override
	public void onPopupShown() {
		// The controls stay up while the settings are open.
		uiHandler.removeMessages(MSG_HIDE_CONTROLS);
	}

	@Override
	public void onPopupDismissed() {
		// The hide countdown restarts once the popup closes.
		scheduleAutoHide();
	}

	@Override
	public void onViewerInteraction() {
		// Any viewer interaction restarts the hide countdown.
		scheduleAutoHide();
	}
	
	@Override
	public void onViewerIdle() {
	}

    private void showReadingDirectionNotification() {
		// Stream mode shows no direction notification.
		if (viewerController.getViewMode() != ViewMode.MODE_STREAM) {
			if (leftToRight) {
				showScreenNotification(R.drawable.photoviewer_notification_ltr);
			} else
				showScreenNotification(R.drawable.photoviewer_notification_rtl);
        }
    }

	private void showViewModeNotification() {
		if (viewerController.getViewMode() == ViewMode.MODE_STREAM) {
			showScreenNotification(R.drawable.photoviewer_notification_vertical);
		} else {
			showReadingDirectionNotification();
		}
	}

	@Override
	public void onReadingDirectionChanged(boolean leftToRight) {
		// Applies the direction to the pager and controller. It saves to preferences only when
		// setReadingDirection did not flag it. For example, a stream-mode switch forcing
		// left-to-right over a stored right-to-left leaves preferences at right-to-left, if the
		// popup reports the change back.
		this.leftToRight = leftToRight;
        if (pager != null) {
            pager.setLeftToRight(leftToRight);
        }
		viewerController.setLeftToRight(leftToRight);
		showReadingDirectionNotification();
		if (!readingDirectionChanging)
        {
            AppPreferences.setViewerReadingDirection(leftToRight);
            savedLeftToRight = leftToRight;
        }
		readingDirectionChanging = false;
	}
	
	public void setReadingDirection(boolean leftToRight) {
		if (settingsMenu != null) {
			// Flags the change when the request differs from the stored direction, so the callback
			// it triggers does not overwrite preferences.
			if (this.savedLeftToRight != leftToRight) {
				readingDirectionChanging = true;
			} else {
				readingDirectionChanging = false;
			}
			settingsMenu.setLeftToRight(leftToRight);
		}
	}
	
	public void setPortrait(boolean portrait) {
		if (settingsMenu != null) {
			// Does nothing until the popup exists. Otherwise it marks the coming mode change as
			// orientation-driven.
			readingModeChangePending = true;
			settingsMenu.setPortrait(portrait);
		}
	}

	private void updateReadingDirectionUi(boolean readingDirectionVisible) {
		// Entering slide mode restores the stored direction. Leaving it stores the current
		// direction first, then forces left-to-right; for example, right-to-left is saved as the
		// stored direction and the display switches to left-to-right.
		if (readingDirectionVisible) {
			if (this.leftToRight != this.savedLeftToRight) {
				setReadingDirection(savedLeftToRight);
			}
			logger.trace("checkReadingDirectionVisible "
					+ readingDirectionVisible);
			settingsMenu.setReadingDirectionVisible(true);
		} else {
			savedLeftToRight = leftToRight;
			if (!leftToRight)
				setReadingDirection(true);
			settingsMenu.setReadingDirectionVisible(false);
		}
	}

	@Override
	public void onReadingModeChanged(boolean slide) {
		// The direction option is updated before the view mode switches, so the direction change
		// settles first.
		updateReadingDirectionUi(slide);
		if (slide) {
			viewerController.setViewMode(ViewMode.MODE_SLIDE);
		} else {
			viewerController.setViewMode(ViewMode.MODE_STREAM);
		}
		// Mode changes that follow setPortrait are not written to preferences.
		if (!readingModeChangePending) {
			AppPreferences.setViewerReadingMode(viewerController.isSlideMode());
		}
		showViewModeNotification();
		readingModeChangePending = false;
	}

	@Override
	public void onAutoLockZoomChanged(boolean zoomLock) {
		// Applies the zoom lock to the controller and shows the matching notification.
		zoomLocked = zoomLock;
		viewerController.setZoomLocked(zoomLocked);
		if (zoomLocked) {
			showScreenNotification(R.drawable.photoviewer_notification_lock_zoom);
		} else {
			showScreenNotification(R.drawable.photoviewer_notification_unlock_zoom);
		}
	}
	
	public boolean isZoomLocked() {
		return zoomLocked;
	}

    @Override
	public void onBrightnessChanged(int percent) {
		logger.verbose("PhotoViewer",
				"onChangeBrightnessValue" + " " + percent);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Converts percent to a 0..1 fraction, for example 40 to 0.4. It writes the window, field
		// and preferences only when the value changes.
		if (lp.screenBrightness != percent / 100f) {
			lp.screenBrightness = percent / 100f;
			brightness = lp.screenBrightness;
			AppPreferences.setViewerBrightness(brightness);
			getWindow().setAttributes(lp);
		}
	}
	
	public void setBrightnessControl(int value) {
		if (settingsMenu != null) {
			// The slider receives the absolute value of the percentage.
			settingsMenu.setBrightness(Math.abs(value));
		}
	}

	@Override
	public void onNextPage() {
		// Forward means the next chapter when reading left-to-right and the previous chapter when
		// reading right-to-left, without the prefetch flag.
		if (leftToRight) {
			requestNextChapter();
		}
		else {
			requestPrevChapter(false);
		}
		scheduleAutoHide();
	}

	@Override
	public void onPrevPage() {
		// Mirror of onNextPage: backward means the previous chapter left-to-right and the next
		// chapter right-to-left.
		if (leftToRight) {
			requestPrevChapter(false);	
		}
		else {
			requestNextChapter();
		}
		scheduleAutoHide();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.verbose("PhotoViewer", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// The popup learns the new orientation, marking the resulting mode change as not
		// user-made.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setPortrait(false);
		} else {
			setPortrait(true);
		}
		// Online, the banner is replaced by a new smart banner that keeps the old one's visibility
		// and loads a fresh ad. The placeholder is dropped so the next one takes the new size.
		if (loadedOnline) {
			FrameLayout fl = (FrameLayout) findViewById(R.id.footer);
			int visibility = adView.getVisibility();
			fl.removeView(adView);
			adView = new AdView(this, AdSize.SMART_BANNER, AppConfig.getAdmobId());
			adView.setVisibility(visibility);
			fl.addView(adView);
			adView.loadAd(new AdRequest());
			adPlaceholder = null;
		} 
		scheduleAutoHide();
	}

    @Override
	public  boolean onBackClick(View v) {
        // Returns the chapter id and adjusted page to the caller and finishes. The no-connection
        // branch, the back button and dialog cancellation all leave through here.
        Intent i = new Intent();
        i.putExtra("recent_chapter_id", chapterId);
        i.putExtra("recent_page", getResumePage());
		setResult(RESULT_OK, i);
		finish();
		return true;
    }

	@Override
	public void onBackPressed() {
		// With double-back enabled, a first press only shows a toast and schedules the reset. A
		// second press within 2000 ms makes the count 2 and exits, closing the settings popup
		// first.
		backPressCount++;
		if (!AppPreferences.isViewerDoubleBackToExit()            
				|| backPressCount > 1) {
			if (settingsMenu.isShowing()) {
				settingsMenu.dismiss();
			}
			onBackClick(null);
		} else {
			Toast.makeText(this, getResources()
					.getString(R.string.photoviewer_tap_more_to_exit),
					Toast.LENGTH_SHORT).show();
			uiHandler.sendEmptyMessageDelayed(MSG_RESET_BACK_PRESS_COUNT, 2000);
		}
	}

    private int	getResumePage() {
        // Online, one is subtracted from a positive index; for example, 5 becomes 4, while 0 stays
        // 0. Offline the index is returned unchanged.
        return loadedOnline && photoIndex > 0 ? photoIndex - 1
                : photoIndex;
    }

    /**
     * Number of chapters available, from the intent or the loaded ChapterViewInfo. loadNextChapter
     * uses it as the upper bound.
     */
    private int chapterCount;

    public void setChapterTitle(String title) {
        topControls.setTitle(title);
    }

    public void setChapterSubtitle(String subtitle) {
        topControls.setSubtitle(subtitle);
    }

    public void setChapterProgress(int progress) {
        logger.trace("setChapterProgress " + progress);
        topControls.setProgress(progress);
    }

    @Override
    public void onFilmModeRequested(boolean enabled) {
        // Turns film mode on or off in the controller as requested.
        viewerController.setFilmMode(enabled);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Each showProgressDialog call passes this activity as cancel listener, so cancelling a
        // loading dialog leaves the viewer.
        onBackClick(null);
    }
}
