/*
 * Draws a game map of regions and places onto a SurfaceView, together with an overlay of bars,
 * buttons, a ranking panel and a progress panel. The constructor builds MapData from the GameState
 * and, for the on-screen form, creates a RenderThread plus the holder and touch callbacks. Touch
 * handling and the public setters change shared fields such as offsetX/offsetY, scale, focus and
 * the selection ids. The render thread reads those fields and compares them with snapshots that
 * drawMap takes, redrawing only when something differs or when refresh has reset drawCount.
 * saveMapImage reuses the same drawing code on an off-screen bitmap.
 */
package eu.valriza.game.northamericamap.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import eu.valriza.game.northamericamap.GameState;
import eu.valriza.game.northamericamap.R;
import eu.valriza.game.northamericamap.TextWrapper;
import eu.valriza.game.northamericamap.data.FlagRenderer;
import eu.valriza.game.northamericamap.data.MapMarker;
import eu.valriza.game.northamericamap.database.HiDetail;
import eu.valriza.game.northamericamap.prefs.PreferenceStore;
import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the game map on a SurfaceView with its own render thread, handles pan, pinch, taps on
 * regions and on the overlay buttons, and reports them to a MapActionListener.
 */
public class MapSurfaceView extends SurfaceView {

	/**
	 * Values for mapMode, set through configure. drawRegion and drawOverlay compare against them
	 * to choose fill colours and which mode button is marked selected.
	 */
	public static int MODE_NORMAL = 1;
	public static int MODE_DIPLOMACY = 2;
	public static int MODE_BUILD = 3;

	/**
	 * Values for actionMode. In normal mode, highlightSelection marks the region itself for SELECT
	 * and SELECT_ALT, and marks its neighbours for SELECT_ALT and UPGRADE.
	 */
	public static int ACTION_SELECT = 1;
	public static int ACTION_SELECT_ALT = 2;
	public static int ACTION_UPGRADE = 3;

	/**
	 * Highlight values stored in regions in normal mode; drawRegion picks border and fill from
	 * them. In diplomacy mode the same highlight field holds DiplomaticStatus values instead.
	 */
	public static int STATE_ENABLED = 1;
	public static int STATE_ACTIVE = 2;
	public static int STATE_LOCKED = 3;
	public static int STATE_DONE = 4;

	/**
	 * Static, so one title is shared by all instances, and each constructor replaces it.
	 */
	public static String currentMapTitle = "";

	/**
	 * Time of ACTION_DOWN. ACTION_UP compares against it, so only touches shorter than 600 ms
	 * count as taps.
	 */
	private long touchDownTime;
	private MapActionListener clickListener = null;
	/**
	 * Last pointer position. It is set on down and moved along on every move, so each drag delta
	 * covers a single event rather than the whole gesture.
	 */
	private PointF downPoint = new PointF();
	/**
	 * Position at ACTION_DOWN, kept for the 20 px tap tolerance that both move and up handling
	 * use.
	 */
	private PointF startPoint = new PointF();
	private PointF movePoint = new PointF();
	/**
	 * Frames drawn by the render thread. A value of zero makes the next loop draw even if nothing
	 * changed, which refresh and centerOn rely on.
	 */
	private long drawCount = 0L;
	/**
	 * Set after the first recenter report, so the listener receives action 1000000 at most once
	 * per view.
	 */
	private boolean centerReported = false;
	/**
	 * Region id hit at ACTION_DOWN. It becomes the selection only on a short tap, is drawn with
	 * the pressed colour meanwhile, and is cleared on every up.
	 */
	private long pendingSelection = 0L;
	/**
	 * previousSelection, previousStatus and previousSelected are snapshots taken in drawMap. The
	 * render thread compares them with the live fields to decide whether a redraw is needed.
	 */
	private long previousSelection = 0L;
	private int previousStatus = 0;
	private long selectedPolygon = 0L;
	private long previousSelected = 0L;
	/**
	 * Percentages in the range 0..100 shown in the progress panel, set through setProgress1 and
	 * setProgress2.
	 */
	private int progress1 = 0;
	private int progress2 = 0;
	private int mapMode = 0;
	private int actionMode = 0;
	private int extraMode = 0;
	/**
	 * View size cached on first use by getMapWidth and getMapHeight. Zero means the view has not
	 * been measured yet, so the size is read again on the next call.
	 */
	private int cachedHeight = 0;
	private int cachedWidth = 0;
	/**
	 * A value of 1 enables the set and unlocked labels and the set icons in drawOverlay.
	 */
	private int statusMap = 0;
	/**
	 * Chooses between the set and reset labels and icons, and decides whether a tap report takes
	 * its country code from the selected place's owner (0) or from polygonCountryCode.
	 */
	private int polygonSelectedStatus = 0;
	/**
	 * A value of 1 turns the lock button into a next button and shows turn and rank numbers. It
	 * also allows the progress panel and hides the previous and next buttons.
	 */
	private int configMode = 0;
	private int configureMapSetType = 0;
	/**
	 * Thresholds read from preferences in percent of scale (scale * 100): low gates flags, mid
	 * gates names, high gates full land fill and borders. Zero switches each one to a size-based
	 * rule.
	 */
	private int lowScaleLimit = 0;
	private int midScaleLimit = 0;
	private int highScaleLimit = 0;
	/**
	 * A value of 1 fills land with the full country colour and strokes borders. A value of 0 dims
	 * the colour and skips borders. drawMap recomputes it on every frame.
	 */
	private int fillEnabled = 1;
	private String polygonCountryCode = "";
	/**
	 * True from ACTION_DOWN until the gesture ends; a second ACTION_DOWN while it is set is
	 * ignored.
	 */
	private boolean touchDragging = false;
	/**
	 * Id of the overlay button pressed at ACTION_DOWN, or 0 if none. A pressed button skips the
	 * region hit tests and any panning or pinch reporting.
	 */
	private int touchedButton = 0;
	/**
	 * Built lazily by drawOverlay when empty. refresh(true) clears it so that labels, enabled
	 * states and icons are rebuilt from the current state.
	 */
	public ArrayList<MapMarker> buttons = new ArrayList<MapMarker>();
	private int modeMapShow = MapMarker.MAP_SHOW_DEFAULT;
	private int modeFlagShow = MapMarker.FLAG_SHOW_NO_PROGRESS;
	private int subMode = MapMarker.SUB_MODE_IDLE;
	private int currentPage = 0;
	private int pageLimitA = 0;
	private int pageLimitB = 0;
	private int pageTotal = 0;
	private int layerMode = 0;
	/**
	 * Set by centerOn. The render thread then sets the offset from the selected region's label
	 * point and the focus, and clears the flag.
	 */
	private boolean needsRecenter = false;
	private final int defaultPadding = 10;
	private final int defaultMargin = 10;
	/**
	 * Screen point that updateTransform scales around; zoom and pinch handling keep this point
	 * fixed.
	 */
	public float focusX = 0.0F;
	public float focusY = 0.0F;
	public boolean scaling = false;
	/**
	 * Screen translation added after scaling; panning changes it directly.
	 */
	public float offsetX = 0.0F;
	public float offsetY = 0.0F;
	/**
	 * lastOffset, lastScale and lastFocus hold the values of the last drawn frame. adjustOffset
	 * uses them to map the focus back to map coordinates, and the render thread uses them to
	 * detect changes.
	 */
	private float lastOffsetX = 0.0F;
	private float lastOffsetY = 0.0F;
	private float lastScale = 5.0F;
	private float lastFocusX = 0.0F;
	private float lastFocusY = 0.0F;
	/**
	 * At or above this scale, detail level 1 paths are drawn and hit tested; below it, level 2
	 * paths are used.
	 */
	private float scaleDetailLimit = 10.0F;
	private float strokeScaleLimit = 50.1F;
	private float scaleStep = 10.0F;
	/**
	 * Movement since the previous move event, added to the offset while panning.
	 */
	private float dragDx = 0.0F;
	private float dragDy = 0.0F;
	/**
	 * X of the first move seen with two or more pointers. While it is nonzero, panning stops and
	 * adjustOffset keeps the focus in place.
	 */
	private float pinchStartX = 0.0F;
	/**
	 * Bounds that zoom clamps its target scale to.
	 */
	private float minScale = 0.1F;
	private float maxScale = 500.0F;
	public float scale = 5.0F;
	/**
	 * Last factor from ScaleGestureDetector. During two-finger moves it is sent to the listener:
	 * as action 1 when above 1, as action 2 when below 1, and not at all when exactly 1.
	 */
	private float scaleFactor = 1.0F;
	public float borderWidth = 1.0F;
	/**
	 * zoomPending, zoomFocusX/Y and zoomTarget form a zoom request that zoom() queues and the
	 * render thread applies at the top of its loop.
	 */
	private boolean zoomPending = false;
	private float zoomFocusX = 0.0F;
	private float zoomFocusY = 0.0F;
	private float zoomTarget = 0.0F;
	/**
	 * Set when a move event has two or more pointers, which blocks panning until the render thread
	 * clears it on its next loop.
	 */
	private boolean multiTouch = false;
	/**
	 * Either 1 or 2, chosen on each frame from scale. It selects the path set for drawRegion,
	 * hitTest and the transform.
	 */
	private int detailLevel = 1;
	/**
	 * Screen distance between the L_US02 and L_US05 regions, recomputed on every frame so it grows
	 * with zoom. drawPlace compares it with the view width to decide whether names and flags show
	 * and how big flags are.
	 */
	private float referenceDistance = 0.0F;
	private float referenceSize = 0.0F;
	/**
	 * Places looked up once in the constructor by fixed codes and used only as measuring
	 * references in drawMap.
	 */
	private Place refPolygonA = null;
	private Place refPolygonB = null;
	private Place refPolygonC = null;
	private MapRegion oceanPolygon = null;
	/**
	 * True while a tapped or centred region is selected. The idle render loop then swaps
	 * blinkPhase between 2 and 3 every 500 ms.
	 */
	private boolean blinkEnabled = false;
	private int blinkPhase = 2;
	/**
	 * Shared ImageCache. getIconBitmap and getFlagBitmap each build their own keys for it.
	 */
	protected ImageCache bitmapCache = null;
	private Context context;
	private TMApplication app;
	private int mapIndex;
	private long lastZoomTime;
	/**
	 * Flag sizes in density-independent units, taken from dimension resources and grown at most
	 * once by applyDensity.
	 */
	private int flagWidth;
	private int flagHeight;
	private int titleFlagWidth;
	private int titleFlagHeight;
	private boolean densityApplied;
	/**
	 * Created only for the on-screen form; the touch listener feeds every event into it.
	 */
	private ScaleGestureDetector scaleDetector;
	private MapData mapData;
	private GameState gameState;
	private RenderThread renderThread;
	private SurfaceHolder surfaceHolder;

	/**
	 * With offscreen set to true, only the map data is built, for saveMapImage: no gesture
	 * detector, render thread, holder callback or touch listener is created, so refresh and other
	 * callers of renderThread need the on-screen form. Every step sits inside one try with an
	 * empty catch, so a failing step leaves the later fields at their defaults.
	 */
	public MapSurfaceView(Context context, Activity activity, GameState gameState, String mapName, float scale,
			float offsetX, float offsetY, boolean offscreen, int layerMode, float focusX, float focusY, String mapTitle,
			int mapIndex, int modeMapShow, int modeFlagShow, int pageLimitA, int currentPage, int pageLimitB,
			int pageTotal) {
		super(context);
		try {
			this.context = context;
			app = (TMApplication) activity.getApplication();
			this.mapIndex = mapIndex;
			this.scale = scale;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.layerMode = layerMode;
			this.focusX = focusX;
			this.focusY = focusY;
			lastFocusX = focusX;
			lastFocusY = focusY;
			currentMapTitle = mapTitle;
			lastZoomTime = DateUtils.currentTimeMillis();
			// The three preferences are strings holding percent thresholds; the default "0"
			// selects the size-based rules.
			PreferenceStore preferences = new PreferenceStore(context);
			String flagsScale = preferences.getString(PreferenceStore.KEY_SCALE_FLAG, "0");
			String namesScale = preferences.getString(PreferenceStore.KEY_SCALE_PROVINCE_NAME, "0");
			String bordersScale = preferences.getString(PreferenceStore.KEY_SCALE_PROVINCE_BORDER, "0");
			// If any parse throws, all three thresholds fall back to 0, not only the one that
			// failed.
			try {
				lowScaleLimit = AppUtils.parseInt(flagsScale);
				midScaleLimit = AppUtils.parseInt(namesScale);
				highScaleLimit = AppUtils.parseInt(bordersScale);
			} catch (Exception e) {
				lowScaleLimit = 0;
				midScaleLimit = 0;
				highScaleLimit = 0;
			}
			int flagWidthPx = this.context.getResources().getDimensionPixelSize(R.dimen.bitmap_density_flag_width_v1);
			int flagHeightPx = this.context.getResources().getDimensionPixelSize(R.dimen.bitmap_density_flag_height_v1);
			int titleFlagWidthPx = this.context.getResources()
					.getDimensionPixelSize(R.dimen.bitmap_density_flag_width_v2);
			int titleFlagHeightPx = this.context.getResources()
					.getDimensionPixelSize(R.dimen.bitmap_density_flag_height_v2);
			this.context.getResources().getDimensionPixelSize(R.dimen.bitmap_density_margin);
			this.context.getResources().getDimensionPixelSize(R.dimen.text_size_v0);
			this.context.getResources().getDimensionPixelSize(R.dimen.button_width_0);
			this.modeMapShow = modeMapShow;
			this.modeFlagShow = modeFlagShow;
			this.pageLimitA = pageLimitA;
			this.pageLimitB = pageLimitB;
			this.pageTotal = pageTotal;
			this.currentPage = currentPage;
			DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
			float density = displayMetrics.density;
			// Pixel sizes divided by density give density-independent sizes; for example, 48 px at
			// density 2.0 gives 24.
			flagWidth = (int) (flagWidthPx / density);
			flagHeight = (int) (flagHeightPx / density);
			titleFlagWidth = (int) (titleFlagWidthPx / density);
			titleFlagHeight = (int) (titleFlagHeightPx / density);
			densityApplied = false;
			if (!offscreen) {
				scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			}
			bitmapCache = ImageCache.getInstance();
			int widthPixels = displayMetrics.widthPixels;
			int heightPixels = displayMetrics.heightPixels;
			// MapData is given the display size, not the view size, which is only known after
			// measuring.
			mapData = new MapData(context, widthPixels, heightPixels);
			mapData.setData(gameState.getProvinces(), gameState.getMaps());
			mapData.updateBounds(mapName);
			this.gameState = gameState;
			// These fixed place codes serve as references: drawMap measures the gap between the
			// first two places and the size of the third.
			refPolygonA = gameState.findPlace("L_US02");
			refPolygonB = gameState.findPlace("L_US05");
			refPolygonC = gameState.findPlace("L_US452");
			// Clears every stored highlight before the first frame.
			clearHighlight(0, 0);
			if (!offscreen) {
				// The thread is only created here; surfaceCreated starts it.
				renderThread = new RenderThread(getHolder(), this);
				surfaceHolder = getHolder();
				surfaceHolder.addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}

					@Override
					@SuppressLint("WrongCall")
					public void surfaceCreated(SurfaceHolder holder) {
						// A thread runs only once, so a surface created again gets a new one.
						if (renderThread.getState() != Thread.State.NEW) {
							renderThread = new RenderThread(getHolder(), MapSurfaceView.this);
						}
						renderThread.setRunning(true);
						renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
						renderThread.start();
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						// Stops the loop, then joins. join returns after at most a second even if
						// the thread is still running; only an exception makes the loop call it
						// again.
						renderThread.setRunning(false);
						boolean retry = true;
						while (retry) {
							try {
								renderThread.join(1000L);
								retry = false;
							} catch (Exception e) {
							}
						}
					}
				});
				setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// The detector sees every event first, so scaleFactor is up to date before
						// the move branch reads it.
						scaleDetector.onTouchEvent(event);
						try {
							PointF point = new PointF(event.getX(0), event.getY(0));
							// Masking keeps the action code without the pointer index, so
							// ACTION_POINTER_UP compares correctly.
							int action = event.getAction() & 0xff;
							if (action == MotionEvent.ACTION_DOWN) {
								// A down while a gesture is still marked active is swallowed but
								// still keeps the render window open.
								if (touchDragging) {
									return true;
								}
								touchDragging = true;
								pendingSelection = 0L;
								downPoint.set(point.x, point.y);
								startPoint.set(downPoint.x, downPoint.y);
								// look for a pressed button first
								for (int n = 0; n < buttons.size(); n++) {
									MapMarker button = buttons.get(n);
									int visibility = button.visibility;
									// A button can take the touch only if enabled and shown:
									// always, on finish when the round has finished and progress
									// is shown, or when its visibility value exceeds modeMapShow.
									// Previous and next outside their page range are disabled
									// here.
									if ((visibility == MapMarker.VISIBLE_ALWAYS || visibility == MapMarker.VISIBLE_ON_FINISH
											&& subMode == MapMarker.SUB_MODE_FINISHED && modeFlagShow < MapMarker.FLAG_SHOW_NO_PROGRESS
											|| visibility > modeMapShow) && button.enabled) {
										int type = button.type;
										// Common and close buttons are clickable.
										boolean clickable = type == MapMarker.TYPE_COMMON;
										if (type == MapMarker.TYPE_CLOSE) {
											clickable = true;
										}
										if (type != MapMarker.TYPE_COMMON && type == MapMarker.TYPE_CLOSE
												&& (mapMode == MODE_NORMAL && button.type == MapMarker.TYPE_NORMAL_MODE
														|| mapMode == MODE_DIPLOMACY
																&& button.type == MapMarker.TYPE_DIPLOMACY_MODE
														|| mapMode == MODE_BUILD && button.type == MapMarker.TYPE_BUILD_MODE
														|| button.type == MapMarker.TYPE_ALL_MODES)) {
											clickable = true;
										}
										// In config mode the lock button, which reads next there,
										// cannot be pressed while a round runs.
										if (configMode == 1 && button.id == MapMarker.ID_LOCK
												&& subMode == MapMarker.SUB_MODE_RUNNING) {
											clickable = false;
										}
										if (clickable) {
											float pointX2 = point.x;
											// The comparisons are strict, so a touch exactly on a
											// button edge is not a hit.
											if (pointX2 > button.left && pointX2 < button.right) {
												float pointY = point.y;
												if (pointY > button.top && pointY < button.bottom) {
													touchedButton = button.id;
													break;
												}
											}
										}
									}
								}
								// Region hit tests only run when no button was pressed and stop at
								// the first hit. Land regions whose draw order is not 0 come
								// first, then visible regions whose draw order is not 1, and only
								// if both miss, visible regions that are not ocean, land,
								// territory or void.
								if (touchedButton == 0) {
									for (int n = 0; n < mapData.regions.size(); n++) {
										MapRegion region = mapData.regions.get(n);
										if (pendingSelection != 0L) {
											break;
										}
										if (region.getDrawOrder() != 0 && region.getType() != GameState.TYPE_OCEAN
												&& region.getType() != GameState.TYPE_SEA
												&& region.getType() != GameState.TYPE_TERRITORY
												&& region.getType() != GameState.TYPE_VOID && region.isInside(point.x, point.y)) {
											// hitTest works on the current detail level; only a
											// positive id counts as a hit.
											long hit = region.hitTest(detailLevel, point.x, point.y);
											if (hit > 0L) {
												pendingSelection = hit;
												break;
											}
										}
									}
									for (int n = 0; n < mapData.regions.size(); n++) {
										MapRegion region = mapData.regions.get(n);
										if (pendingSelection != 0L) {
											break;
										}
										if (region.getDrawOrder() != 1 && region.getVisible() != 0
												&& region.getType() != GameState.TYPE_OCEAN
												&& region.getType() != GameState.TYPE_SEA
												&& region.getType() != GameState.TYPE_TERRITORY
												&& region.getType() != GameState.TYPE_VOID && region.isInside(point.x, point.y)) {
											long hit = region.hitTest(detailLevel, point.x, point.y);
											if (hit > 0L) {
												pendingSelection = hit;
												break;
											}
										}
									}
									if (pendingSelection == 0L) {
										for (int n = 0; n < mapData.regions.size(); n++) {
											MapRegion region = mapData.regions.get(n);
											if (pendingSelection != 0L) {
												break;
											}
											if (region.getVisible() != 0 && region.getType() != GameState.TYPE_OCEAN
													&& region.getType() != GameState.TYPE_LAND
													&& region.getType() != GameState.TYPE_TERRITORY
													&& region.getType() != GameState.TYPE_VOID
													&& region.isInside(point.x, point.y)) {
												long hit = region.hitTest(detailLevel, point.x, point.y);
												if (hit > 0L) {
													pendingSelection = hit;
													break;
												}
											}
										}
									}
								}
								// Set after the hit tests; the 600 ms tap limit at ACTION_UP is
								// measured from here.
								touchDownTime = DateUtils.currentTimeMillis();
							} else if (action != MotionEvent.ACTION_UP) {
								if (action == MotionEvent.ACTION_MOVE) {
									movePoint.set(point.x, point.y);
									int dx = (int) Math.abs(point.x - startPoint.x);
									int dy = (int) Math.abs(point.y - startPoint.y);
									// Movement of up to 20 px on both axes from the down point
									// still counts as a tap, so no panning or pinch report happens
									// for it.
									boolean tap = dx <= 20 && dy <= 20;
									if (touchedButton == 0 && !tap) {
										if (!multiTouch) {
											// When one finger is left after a pinch, pinchStartX
											// is reset and this event's delta is zero, so the map
											// does not jump to the remaining finger.
											if (event.getPointerCount() == 1 && pinchStartX != 0.0F) {
												pinchStartX = 0.0F;
												dragDx = 0.0F;
												dragDy = 0.0F;
											} else {
												dragDx = movePoint.x - downPoint.x;
												dragDy = movePoint.y - downPoint.y;
											}
											if (event.getPointerCount() >= 2) {
												if (pinchStartX == 0.0F) {
													pinchStartX = movePoint.x;
												}
												multiTouch = true;
											}
											// pan only while the map still covers the view
											if (pinchStartX == 0.0F) {
												// For example, with a view 1080 wide, maxX 1200 and
												// a drag of -30, the check 1080 < 1200 - 30 + 10
												// passes and the map moves left. A rightward drag is
												// applied only while minX + dx stays under 10.
												if (dragDx < 0.0F) {
													if (getMeasuredWidth() < mapData.getMaxX() + dragDx + 10.0F) {
														MapSurfaceView.this.offsetX = MapSurfaceView.this.offsetX + dragDx;
													}
												} else if (mapData.getMinX() + dragDx - 10.0F < 0.0F) {
													MapSurfaceView.this.offsetX = MapSurfaceView.this.offsetX + dragDx;
												}
												if (dragDy < 0.0F) {
													if (getMeasuredHeight() < mapData.getMaxY() + dragDy + 10.0F) {
														MapSurfaceView.this.offsetY = MapSurfaceView.this.offsetY + dragDy;
													}
												} else if (mapData.getMinY() + dragDy - 10.0F < 0.0F) {
													MapSurfaceView.this.offsetY = MapSurfaceView.this.offsetY + dragDy;
												}
											}
										}
										// The pinch is not applied to the scale here; it is
										// reported to the listener, which is expected to call
										// zoom.
										if (event.getPointerCount() >= 2) {
											int zoomDirection = scaleFactor > 1.0F ? 1 : 3;
											int zoomAction = scaleFactor < 1.0F ? 2 : zoomDirection;
											if (scaleFactor != 1.0F) {
												clickListener.onMapAction(null, zoomAction, true, false, scaleFactor, statusMap,
														selectedPolygon, polygonSelectedStatus, "", "", configMode,
														configureMapSetType);
											}
										}
									}
									// Moving the reference point on each event keeps the next
									// delta incremental.
									downPoint.set(movePoint.x, movePoint.y);
								} else if (action == MotionEvent.ACTION_POINTER_UP) {
									// Lifting one of several fingers clears the drag flag, so a
									// new ACTION_DOWN is accepted afterwards.
									touchDragging = false;
								}
							} else {
								int dx = (int) Math.abs(point.x - startPoint.x);
								int dy = (int) Math.abs(point.y - startPoint.y);
								long elapsed = DateUtils.currentTimeMillis() - touchDownTime;
								// a short tap without movement selects or deselects
								if (dx < 20 && dy < 20 && elapsed < 600L) {
									// With a region hit: tapping the already selected region
									// deselects it. Tapping another region, or tapping with
									// nothing selected, selects the hit region and starts blinking
									// it.
									if (pendingSelection != 0L) {
										long previous = selectedPolygon;
										// Old highlights are cleared first, so highlightSelection
										// sets only those of the new selection.
										clearHighlight(0, 0);
										if (previous == 0L || previous > 0L && previous != pendingSelection) {
											selectedPolygon = pendingSelection;
											blinkEnabled = true;
											blinkPhase = 2;
											highlightSelection(mapMode, actionMode);
										} else {
											selectedPolygon = 0L;
											pendingSelection = 0L;
											blinkEnabled = false;
											refresh(false);
										}
									} else if (selectedPolygon > 0L && touchedButton == 0) {
										selectedPolygon = 0L;
										pendingSelection = 0L;
										blinkEnabled = false;
										refresh(false);
									}
									view.performClick();
									// With status 0 and a selection, both the place code and the
									// owner's country code come from the game state. Otherwise the
									// country code is the one set by setPolygonCountryCode, and
									// the place code is filled only when something is selected.
									int status = polygonSelectedStatus;
									String placeCode = "";
									String countryCode;
									if (status == 0) {
										if (selectedPolygon > 0L) {
											Place place = gameState.getPlaceById(selectedPolygon);
											placeCode = place.getDetail().getCode();
											countryCode = gameState.getCountryState(place.getOwnerId()).getDetail().getCode();
										} else {
											countryCode = polygonCountryCode;
										}
									} else {
										if (selectedPolygon > 0L) {
											placeCode = gameState.getPlaceById(selectedPolygon).getDetail().getCode();
										}
										countryCode = polygonCountryCode;
									}
									// Every short tap is reported, with touchedButton 0 for taps
									// on the map itself.
									clickListener.onMapAction(null, touchedButton, false, true, scaleFactor, statusMap,
											selectedPolygon, polygonSelectedStatus, placeCode, countryCode, configMode,
											configureMapSetType);
								}
								// Reset after every up, whether or not it was a tap, so the next
								// gesture starts clean.
								pinchStartX = 0.0F;
								pendingSelection = 0L;
								touchedButton = 0;
								touchDragging = false;
							}
						} catch (Exception e) {
						}
						// Every touch event opens a one-second window in which the render thread
						// checks for changes.
						renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
						return true;
					}
				});
				renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps the text into the box. When wrap reports a height of 0, it retries at half the width
	 * and half the height.
	 */
	private TextWrapper createText(Paint paint, String text, int width, int height) {
		TextWrapper textWrapper = new TextWrapper(paint);
		if (textWrapper.wrap(text, width, height) == 0) {
			textWrapper.wrap(text, width / 2, height / 2);
		}
		return textWrapper;
	}

	/**
	 * Draws one frame in layers: background, then sea and ocean, land with draw order 0, the
	 * selected land region, land with draw order 1, and void regions. Place labels follow on
	 * screen only, then the overlay, so each layer covers the ones before it. When offscreen, the
	 * map is not transformed here, so the caller must have done it. phase 2 or 3 picks the blink
	 * colours. A null canvas gives null; other exceptions are swallowed and the partly drawn
	 * canvas is returned.
	 */
	private Canvas drawMap(Canvas canvas, boolean offscreen, int phase) {
		String trace = "1";
		try {
			applyDensity();
			trace = new StringBuilder().append("1").append("a").toString();
			if (canvas == null) {
				String failedTrace = trace + "e";
				return null;
			}
			int layer = layerMode;
			int placeIndex = 0;
			// layerMode 1 draws the coloured map on black; other values use white and draw regions
			// as outlines in drawRegion.
			if (layer == 1) {
				canvas.drawRGB(0, 0, 0);
			} else {
				canvas.drawRGB(255, 255, 255);
			}
			trace = trace + "b";
			// For example, scale 10 or more uses detail level 1, and scale 5 uses level 2.
			if (scale >= scaleDetailLimit) {
				detailLevel = 1;
			} else {
				detailLevel = 2;
			}
			if (!offscreen) {
				updateTransform();
			}
			trace = trace + "2";
			MapRegion regionA = gameState.getRegionById(refPolygonA.getDetail().getId());
			MapRegion regionB = gameState.getRegionById(refPolygonB.getDetail().getId());
			// Measured in screen space after the transform, so it changes with every zoom step.
			referenceDistance = mapData.gapBetween(regionA, regionB);
			MapRegion regionC = gameState.getRegionById(refPolygonC.getDetail().getId());
			referenceSize = mapData.gapBetween(regionC, regionC);
			// The snapshot is taken after transforming; the render thread compares the live values
			// with it to see new input.
			lastOffsetX = offsetX;
			lastOffsetY = offsetY;
			lastScale = scale;
			lastFocusX = focusX;
			lastFocusY = focusY;
			previousSelection = pendingSelection;
			long selected = previousSelected = selectedPolygon;
			previousStatus = touchedButton;
			// The selected region is found by id so the land passes can skip it by code and draw
			// it on top.
			MapRegion selectedRegion = gameState.getRegionById(selected);
			if (oceanPolygon == null) {
				oceanPolygon = gameState.findRegion("T_OC01");
			}
			// With no border threshold, land is filled once the full T_OC01 height exceeds the
			// view height. Otherwise it is filled once scale * 100 reaches the threshold; for
			// example, a threshold of 250 fills from scale 2.5.
			int oceanHeight = getMapHeight(true, false);
			int viewHeight = getMapHeight(false, true);
			int bordersScale = highScaleLimit;
			if (bordersScale == 0 ? oceanHeight > viewHeight : bordersScale <= scale * 100.0F) {
				fillEnabled = 1;
			} else {
				fillEnabled = 0;
			}
			trace = trace + "3";
			// Sea and ocean go first so that land drawn later covers their edges.
			for (int n = 0; n < mapData.regions.size(); n++) {
				MapRegion region = mapData.regions.get(n);
				if (region != null && region.getType() == GameState.TYPE_SEA || region.getType() == GameState.TYPE_OCEAN) {
					drawRegion(canvas, region, region.getInfo().getId() == selectedPolygon,
							region.getInfo().getId() == pendingSelection, offscreen, phase);
				}
			}
			trace = trace + "3";
			// Land and territory with draw order 0, except the selected region, which is drawn on
			// its own afterwards.
			for (int n = 0; n < mapData.regions.size(); n++) {
				MapRegion region = mapData.regions.get(n);
				if (region.getDrawOrder() == 0
						&& (region.getType() == GameState.TYPE_LAND || region.getType() == GameState.TYPE_TERRITORY)
						&& (selectedRegion != null
								&& !selectedRegion.getInfo().getCode().equals(region.getInfo().getCode())
								|| selectedRegion == null)) {
					drawRegion(canvas, region, region.getInfo().getId() == selectedPolygon,
							region.getInfo().getId() == pendingSelection, offscreen, phase);
				}
			}
			trace = trace + "4";
			// the selected region is drawn over its neighbours
			if (selectedRegion != null && (selectedRegion.getType() == GameState.TYPE_LAND
					|| selectedRegion.getType() == GameState.TYPE_TERRITORY)) {
				drawRegion(canvas, selectedRegion, selectedRegion.getInfo().getId() == selectedPolygon,
						selectedRegion.getInfo().getId() == pendingSelection, offscreen, phase);
			}
			trace = trace + "3";
			// Land and territory with draw order 1 come after the selected region, so they can
			// cover it.
			for (int n = 0; n < mapData.regions.size(); n++) {
				MapRegion region = mapData.regions.get(n);
				if (region.getDrawOrder() == 1
						&& (region.getType() == GameState.TYPE_LAND || region.getType() == GameState.TYPE_TERRITORY)
						&& (selectedRegion != null
								&& !selectedRegion.getInfo().getCode().equals(region.getInfo().getCode())
								|| selectedRegion == null)) {
					drawRegion(canvas, region, region.getInfo().getId() == selectedPolygon,
							region.getInfo().getId() == pendingSelection, offscreen, phase);
				}
			}
			trace = trace + "5";
			// Void regions are drawn over all land.
			for (int n = 0; n < mapData.regions.size(); n++) {
				MapRegion region = mapData.regions.get(n);
				if (region.getType() == GameState.TYPE_VOID) {
					drawRegion(canvas, region, region.getInfo().getId() == selectedPolygon,
							region.getInfo().getId() == pendingSelection, offscreen, phase);
				}
			}
			trace = trace + "6";
			// Place labels are drawn only on screen; an exception in one place skips just that
			// place.
			if (!offscreen) {
				for (; placeIndex < gameState.getPlaces().size(); placeIndex++) {
					Place place = gameState.getPlaces().get(placeIndex);
					try {
						drawPlace(canvas, place);
					} catch (Exception e) {
					}
				}
			}
			trace = trace + "7";
			// The overlay comes last so that bars, buttons and panels sit over the map.
			drawOverlay(canvas, gameState.getCountry(extraMode), selectedPolygon);
		} catch (Exception e) {
			String failedTrace = trace + "e";
		}
		return canvas;
	}

	/**
	 * Keeps the focus point fixed on screen across a scale change. The focus is taken back to map
	 * coordinates with the last frame's offset, scale and focus, then forward with the current
	 * ones, and the screen difference is subtracted from the offset. For example, if the point
	 * would land 40 px right of focusX, offsetX drops by 40.
	 */
	private void adjustOffset() {
		float mapX = mapData.inverseTransformCoord(focusX, lastOffsetX, lastScale, lastFocusX);
		float mapY = mapData.inverseTransformCoord(focusY, lastOffsetY, lastScale, lastFocusY);
		float screenX = mapData.transformCoord(mapX, offsetX, scale, focusX);
		float screenY = mapData.transformCoord(mapY, offsetY, scale, focusY);
		float currentFocusX = focusX;
		float currentFocusY = focusY;
		// keep the focus point in place when the scale changed
		if (lastScale != scale || pinchStartX != 0.0F) {
			offsetX -= screenX - currentFocusX;
			offsetY -= screenY - currentFocusY;
		}
	}

	/**
	 * Draws a flag and, below it, the wrapped text centred on the flag; a null flag counts as 0 by
	 * 0. A non-empty secondText adds a translucent rounded box below the first row.
	 */
	private void drawFlagLabel(Canvas canvas, int x, int y, int maxWidth, int maxHeight, float textSize, String text,
			String secondText, Bitmap flag) {
		Paint paint = new Paint();
		paint.setColor(-1);
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		TextWrapper firstWrapper = new TextWrapper(paint);
		TextWrapper secondWrapper = new TextWrapper(paint);
		int width;
		int height;
		if (flag != null) {
			width = flag.getWidth();
			height = flag.getHeight();
		} else {
			width = 0;
			height = 0;
		}
		// If nothing fitted, it retries with two thirds of the height.
		int textHeight = firstWrapper.wrap(text, maxWidth, maxHeight);
		if (textHeight == 0) {
			textHeight = firstWrapper.wrap(text, maxWidth, (int) (maxHeight / 1.5F));
		}
		int textWidth = (int) paint.measureText(text, 0, text.length());
		Paint boxPaint = new Paint();
		boxPaint.setColor(-16776961);
		boxPaint.setStyle(Paint.Style.FILL);
		boxPaint.setAlpha(165);
		boxPaint.setAntiAlias(true);
		textHeight += 2;
		int flagX = x + 2;
		// Centres the flag on the text row height. For example, a text height of 20 (22 after the
		// +2) and a flag 16 high put the flag top at y + 11 - 8 = y + 3.
		int flagY = y + textHeight / 2 - height / 2;
		if (flag != null) {
			canvas.drawBitmap(flag, flagX, flagY, new Paint());
		}
		// The text is centred under the flag using its single-line width, so long wrapped text can
		// start left of the flag.
		int textX = flagX + width / 2 - textWidth / 2;
		if (!text.equals("")) {
			firstWrapper.drawLines(canvas, textX, flagY + height + 1);
		}
		if (!secondText.equals("")) {
			int labelTop = y + textHeight;
			int boxTop = labelTop + 1;
			canvas.drawRoundRect(new RectF(x, boxTop, textWidth + x + 2, labelTop + textHeight + 1), 4.0F, 4.0F,
					boxPaint);
			secondWrapper.drawLines(canvas, x + 4 + width, boxTop + 1);
		}
	}

	/**
	 * Draws up to four icons side by side on a translucent rounded box, skipping nulls. The box is
	 * as wide as the icons plus 4 px and as tall as the last non-null icon. Nothing is drawn when
	 * all four are null.
	 */
	private void drawBuildings(Canvas canvas, int x, int y, Bitmap first, Bitmap second, Bitmap third, Bitmap fourth) {
		Paint paint = new Paint();
		paint.setColor(-16776961);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(165);
		paint.setAntiAlias(true);
		int drawnWidth = 0;
		int totalWidth;
		int height;
		if (first != null) {
			totalWidth = first.getWidth() + 0;
			height = first.getHeight();
		} else {
			totalWidth = 0;
			height = 0;
		}
		if (second != null) {
			totalWidth += second.getWidth();
			height = second.getHeight();
		}
		if (third != null) {
			totalWidth += third.getWidth();
			height = third.getHeight();
		}
		if (fourth != null) {
			totalWidth += fourth.getWidth();
			height = fourth.getHeight();
		}
		if (height == 0) {
			return;
		}
		canvas.drawRoundRect(new RectF(x, y, totalWidth + x + 4, y + height), 4.0F, 4.0F, paint);
		if (first != null) {
			Paint iconPaint = new Paint();
			int halfHeight = height / 2;
			// halfHeight cancels out, so each icon is drawn at the top of the box.
			canvas.drawBitmap(first, x + 2 + 0, y + halfHeight - halfHeight, iconPaint);
			drawnWidth = 0 + first.getWidth();
		}
		if (second != null) {
			Paint iconPaint = new Paint();
			int halfHeight = height / 2;
			canvas.drawBitmap(second, x + 2 + drawnWidth, y + halfHeight - halfHeight, iconPaint);
			drawnWidth += second.getWidth();
		}
		if (third != null) {
			Paint iconPaint = new Paint();
			int halfHeight = height / 2;
			canvas.drawBitmap(third, x + 2 + drawnWidth, y + halfHeight - halfHeight, iconPaint);
			drawnWidth += third.getWidth();
		}
		if (fourth != null) {
			Paint iconPaint = new Paint();
			int halfHeight = height / 2;
			canvas.drawBitmap(fourth, x + 2 + drawnWidth, y + halfHeight - halfHeight, iconPaint);
		}
	}

	/**
	 * Labels one place at its region's label point with the owner's flag, the name and building
	 * icons. Below that comes a column of flags with counts for entries owned by other countries.
	 */
	private void drawPlace(Canvas canvas, Place place) {
		int namesScale = midScaleLimit;
		boolean showNames;
		// With no names threshold, names show once referenceDistance reaches the view width;
		// otherwise once scale * 100 reaches the threshold, so a threshold of 150 shows names from
		// scale 1.5. Flags follow the same rule with their own threshold.
		if (namesScale == 0 ? referenceDistance >= getMapWidth(false) : namesScale <= scale * 100.0F) {
			showNames = true;
		} else {
			showNames = false;
		}
		int flagsScale = lowScaleLimit;
		boolean showFlags;
		if (flagsScale == 0 ? referenceDistance >= getMapWidth(false) : flagsScale <= scale * 100.0F) {
			showFlags = true;
		} else {
			showFlags = false;
		}
		MapRegion region = gameState.getRegionById(place.getDetail().getId());
		// Only land and sea regions get labels.
		if ((showNames || showFlags)
				&& (region.getType() == GameState.TYPE_LAND || region.getType() == GameState.TYPE_SEA)) {
			int centerX;
			int centerY;
			// A label point of 0 on either axis counts as unset and becomes -1, which the next
			// check rejects.
			if (region.getLabelPoint().x != 0.0F && region.getLabelPoint().y != 0.0F) {
				centerX = (int) region.getLabelPoint().x;
				centerY = (int) region.getLabelPoint().y;
			} else {
				centerX = -1;
				centerY = -1;
			}
			// Only label points within 10 px of the view are drawn.
			if (centerX + 10 > 0 && centerY + 10 > 0 && centerX - 10 < getMapWidth(false)
					&& centerY - 10 < getMapHeight(false, true) && centerX != -1 && centerY != -1) {
				// Flags are drawn at 1.5 times the base size, or twice the base size once
				// referenceDistance is twice the view width; a base width of 24 gives 36 or 48.
				float flagW = flagWidth * 1.5F;
				float flagH = flagHeight * 1.5F;
				if (referenceDistance >= getMapWidth(false) * 2) {
					flagW = flagWidth * 2.0F;
					flagH = flagHeight * 2.0F;
				}
				if (modeFlagShow < MapMarker.FLAG_SHOW_NO_FLAGS) {
					MapCountry country = gameState.getCountry(place.getOwnerId());
					Bitmap flag;
					// A flag is loaded only when the country has a resource id and flag source 0,
					// or no resource id and flag source 1. These are the two cases getFlagBitmap
					// can load.
					if (showFlags && (country.getFlagResId() > 0 && country.getInfo().getFlagSource() == 0
							|| country.getFlagResId() == 0 && country.getInfo().getFlagSource() == 1)) {
						flag = getFlagBitmap(country, (int) flagW, (int) flagH);
					} else {
						flag = null;
					}
					String name = place.getTitle();
					// Diplomacy mode shows flags without names.
					if (mapMode == MODE_DIPLOMACY) {
						name = "";
					}
					if (!showNames) {
						name = "";
					}
					// Name, flag and building icons are drawn for land only; sea places can still
					// show entry rows.
					if ((!name.equals("") || flag != null) && region.getType() == GameState.TYPE_LAND) {
						int halfFlag = (int) ((flagW + 2.0F) / 2.0F);
						// The flag centre sits on the label point. The text may use 4 flag widths
						// by 2 flag widths, and its size is the flag height divided by 1.5, which
						// is the base height.
						drawFlagLabel(canvas, centerX - halfFlag, centerY - (int) ((flagH + 2.0F) / 2.0F),
								(int) (flagW * 4.0F), (int) (flagW * 2.0F), flagH / 1.5F, name, "", flag);
						Bitmap castle;
						// Each building icon appears when its count is positive and is loaded at
						// the flag width; getIconBitmap caches it by resource id only.
						if (place.getLevel() > 0) {
							float iconSize = (int) flagW;
							castle = getIconBitmap(2, R.drawable.castle, iconSize, iconSize);
						} else {
							castle = null;
						}
						Bitmap port;
						if (place.getScore() > 0) {
							float iconSize = (int) flagW;
							port = getIconBitmap(2, R.drawable.port, iconSize, iconSize);
						} else {
							port = null;
						}
						Bitmap tower;
						if (place.getLimit() > 0) {
							float iconSize = (int) flagW;
							tower = getIconBitmap(2, R.drawable.tower, iconSize, iconSize);
						} else {
							tower = null;
						}
						Bitmap barracks;
						if (place.getCount() > 0) {
							float iconSize = (int) flagW;
							barracks = getIconBitmap(2, R.drawable.barracks, iconSize, iconSize);
						} else {
							barracks = null;
						}
						// Buildings go to the right of the flag, raised by about twice the flag
						// height, since (flagH * 4 + 2) / 2 is 2 * flagH + 1.
						drawBuildings(canvas, centerX + halfFlag, centerY - (int) ((flagH * 4.0F + 2.0F) / 2.0F), castle,
								port, tower, barracks);
					}
					// Entry n of another owner is drawn at (n + 2) flag rows below the label.
					// Skipped entries, those owned by the place's own owner or with an empty
					// count, still keep their row empty.
					if (place.getEntries().size() > 0) {
						int rowHeight = (int) flagH;
						for (int n = 0; n < place.getEntries().size(); n++) {
							NeighborLink unit = place.getEntries().get(n);
							if (unit.getOwnerId() != place.getOwnerId()) {
								MapCountry unitCountry = gameState.getCountry(unit.getOwnerId());
								Bitmap unitFlag = unitCountry.getFlagResId() > 0 && unitCountry.getInfo().getFlagSource() == 0
										|| unitCountry.getFlagResId() == 0 && unitCountry.getInfo().getFlagSource() == 1
												? getFlagBitmap(unitCountry, (int) flagW, rowHeight) : null;
								String count = AppUtils.intToString(unit.getCount());
								if (!count.equals("")) {
									int boxWidth = (int) flagW + 2;
									drawFlagLabel(canvas, centerX - (int) ((flagW + 2.0F) / 2.0F),
											(n + 2) * rowHeight + centerY - (int) ((flagH + 2.0F) / 2.0F), boxWidth,
											boxWidth + 60, rowHeight + 2, count, "", unitFlag);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fills and outlines every path of the region that reaches into the view, or every path when
	 * offscreen. It then records through setVisible whether anything was drawn, and the touch hit
	 * test checks that flag. Detail level 1 uses getPaths and level 2 uses getHolePaths, each with
	 * its matching bounds list.
	 */
	private void drawRegion(Canvas canvas, MapRegion region, boolean selected, boolean pressed, boolean offscreen,
			int phase) {
		try {
			int level = detailLevel;
			ArrayList<MapRing> shapes = null;
			ArrayList<MapPointRecord> bounds;
			if (level == 1) {
				shapes = region.getPaths();
				bounds = region.getPathBounds();
			} else {
				bounds = null;
			}
			if (detailLevel == 2) {
				shapes = region.getHolePaths();
				bounds = region.getHoleBounds();
			}
			boolean drawn = false;
			for (int n = 0; n < shapes.size(); n++) {
				MapRing shape = shapes.get(n);
				MapPointRecord bound = bounds.get(n);
				// draw only shapes that reach into the view, or everything when offscreen
				if (shape.points.get(bound.maxXIndex).x + 10.0F > 0.0F
						&& shape.points.get(bound.maxYIndex).y + 10.0F > 0.0F
						&& shape.points.get(bound.minXIndex).x - 10.0F < getMapWidth(false)
						&& shape.points.get(bound.minYIndex).y - 10.0F < getMapHeight(false, true) && !offscreen
						|| offscreen) {
					// Default border colour: land and territory get the normal land border, ocean
					// its ocean colour, and every other type 0.
					int borderColor = region.getType() != GameState.TYPE_LAND
							&& region.getType() != GameState.TYPE_TERRITORY ? 0
									: AppUtils.getColor(context, R.color.colorMapBorderLandNormal01);
					if (region.getType() == GameState.TYPE_OCEAN) {
						borderColor = AppUtils.getColor(context, R.color.colorMapOcean01);
					}
					if (region.getType() == GameState.TYPE_SEA) {
						borderColor = 0;
					}
					Paint fillPaint = new Paint();
					Paint borderPaint = new Paint();
					int borderMultiplier;
					// A selected land or territory region is stroked at twice the border width.
					if (selected && (region.getType() == GameState.TYPE_LAND
							|| region.getType() == GameState.TYPE_TERRITORY)) {
						borderMultiplier = 2;
					} else {
						borderMultiplier = 1;
					}
					int fillColor;
					if (layerMode == 1) {
						fillPaint.setStyle(Paint.Style.FILL);
						borderPaint.setStyle(Paint.Style.STROKE);
						float currentScale = scale;
						// Every branch gives borderWidth times the multiplier, plus scale /
						// maxScale. For example, width 1, selected and scale 50 give 2 + 50 / 500
						// = 2.1.
						borderPaint.setStrokeWidth((currentScale > scaleDetailLimit
								? currentScale > strokeScaleLimit ? borderWidth * borderMultiplier
										: borderWidth * borderMultiplier
								: borderWidth * borderMultiplier) + currentScale / maxScale);
						// Colours come from the owner of the place that has this region's code.
						Place place = gameState.findPlace(region.getInfo().getCode());
						MapCountry country = gameState.getCountry(place.getOwnerId());
						if (country != null) {
							// Owners of any other type get no fill from this block.
							if (country.getType() != GameState.TYPE_SEA && country.getType() != GameState.TYPE_LAND
									&& country.getType() != GameState.TYPE_ISLAND
									&& country.getType() != GameState.TYPE_TERRITORY) {
								fillColor = 0;
							} else {
								// In normal mode, highlighted regions change on the blink. ENABLED
								// and LOCKED get the selected border, ACTIVE and DONE the normal
								// one. ENABLED, ACTIVE and DONE are filled with the country colour
								// in phase 2 and the colour adjusted by 0.8 in phase 3. LOCKED
								// gets no fill here.
								if (mapMode == MODE_NORMAL && (phase == 2 || phase == 3) && region.getHighlight() != 0) {
									if (region.getHighlight() == STATE_ENABLED || region.getHighlight() == STATE_LOCKED) {
										borderColor = AppUtils.getColor(context, R.color.colorMapBorderLandSelected01);
									}
									if (region.getHighlight() == STATE_ACTIVE) {
										borderColor = AppUtils.getColor(context, R.color.colorMapBorderLandSelected01);
									}
									if (region.getHighlight() == STATE_ACTIVE || region.getHighlight() == STATE_DONE) {
										borderColor = AppUtils.getColor(context, R.color.colorMapBorderLandNormal01);
									}
									if (region.getHighlight() == STATE_ENABLED || region.getHighlight() == STATE_ACTIVE
											|| region.getHighlight() == STATE_DONE) {
										if (phase == 2) {
											fillColor = country.getColor();
										} else {
											fillColor = 0;
										}
										if (phase == 3) {
											fillColor = AppUtils.adjustColor(country.getColor(), 0.8);
										}
									} else {
										fillColor = 0;
									}
								} else {
									fillColor = 0;
								}
								// In diplomacy mode, unhighlighted regions are neutral.
								// Highlighted ones are colored by the DiplomaticStatus value that
								// highlightSelection stored in them.
								if (mapMode == MODE_DIPLOMACY) {
									if (region.getHighlight() == 0) {
										fillColor = AppUtils.getColor(context, R.color.colorDiplomacyNeutral01);
									}
									// The selected region (dsSelfA) swaps between two alliance
									// colours with the blink. The owner's other regions and
									// related countries get one fixed colour per status, so they
									// do not blink.
									if ((phase == 2 || phase == 3) && region.getHighlight() != 0) {
										DiplomaticStatus status = DiplomaticStatus.fromValue(region.getHighlight());
										if (status == DiplomaticStatus.dsSelfA) {
											borderColor = AppUtils.getColor(context, R.color.colorMapBorderLandSelected01);
											if (phase == 2) {
												fillColor = AppUtils.getColor(context, R.color.colorDiplomacyAlliance01);
											}
											if (phase == 3) {
												fillColor = AppUtils.getColor(context, R.color.colorDiplomacyAlliance02);
											}
										}
										if (status == DiplomaticStatus.dsSelfB) {
											fillColor = AppUtils.getColor(context, R.color.colorDiplomacyAlliance02);
										}
										if (status == DiplomaticStatus.dsPact) {
											fillColor = AppUtils.getColor(context, R.color.colorDiplomacyPact01);
										}
										if (status == DiplomaticStatus.dsPeace) {
											fillColor = AppUtils.getColor(context, R.color.colorDiplomacyPeace01);
										}
										if (status == DiplomaticStatus.dsAlliance) {
											fillColor = AppUtils.getColor(context, R.color.colorDiplomacyAlliance03);
										}
										if (status == DiplomaticStatus.dsWar) {
											fillColor = AppUtils.getColor(context, R.color.colorDiplomacyWar01);
										}
									}
								}
							}
							// Ocean and sea owners override the result. A sea region with the DONE
							// highlight, as set for neighbours, gets the selected-sea colour.
							if (country.getType() == GameState.TYPE_OCEAN) {
								fillColor = AppUtils.getColor(context, R.color.colorMapOcean01);
							}
							if (country.getType() == GameState.TYPE_SEA) {
								if (region.getHighlight() == STATE_DONE) {
									fillColor = AppUtils.getColor(context, R.color.colorSelectedType01Sea);
								} else {
									fillColor = AppUtils.getColor(context, R.color.colorMapSea01);
								}
							}
							if (region.getType() == GameState.TYPE_VOID) {
								fillColor = AppUtils.getColor(context, R.color.colorMapBlack01);
							}
						} else {
							fillColor = 0;
						}
						// If no colour has been chosen yet: land takes the owner colour, dimmed by
						// 0.1 when fillEnabled is 0, or a fallback land colour. Territory and sea
						// take the owner colour or their own fallback.
						if (fillColor == 0) {
							if (region.getType() == GameState.TYPE_LAND) {
								if (country != null && country.getColor() != 0) {
									if (fillEnabled > 0) {
										fillColor = country.getColor();
									} else {
										fillColor = AppUtils.adjustColor(country.getColor(), 0.1);
									}
								} else {
									fillColor = AppUtils.getColor(context, R.color.colorSelectedType01Land);
								}
							}
							if (region.getType() == GameState.TYPE_TERRITORY) {
								fillColor = country != null && country.getColor() != 0 ? country.getColor()
										: AppUtils.getColor(context, R.color.colorSelectedType02Land);
							}
							if (region.getType() == GameState.TYPE_SEA) {
								if (country != null && country.getColor() != 0) {
									fillColor = country.getColor();
								} else {
									fillColor = AppUtils.getColor(context, R.color.colorSelectedType01Sea);
								}
							}
						}
						// A region under a finger overrides everything. Normal mode uses pressed
						// colour 01 and diplomacy pressed colour 02, with 03 for ocean or sea
						// owners. Any other mode sets the fill to 0.
						if (pressed) {
							if (mapMode == MODE_NORMAL) {
								fillColor = AppUtils.getColor(context, R.color.colorPressedType01);
								if (country != null && (country.getType() == GameState.TYPE_OCEAN
										|| country.getType() == GameState.TYPE_SEA)) {
									fillColor = AppUtils.getColor(context, R.color.colorPressedType03);
								}
							} else {
								fillColor = 0;
							}
							if (mapMode == MODE_DIPLOMACY) {
								fillColor = AppUtils.getColor(context, R.color.colorPressedType02);
								if (country != null && (country.getType() == GameState.TYPE_OCEAN
										|| country.getType() == GameState.TYPE_SEA)) {
									fillColor = AppUtils.getColor(context, R.color.colorPressedType03);
								}
							}
						}
					} else {
						// In outline mode the fill paint becomes a 1 px stroke in the divider
						// colour, so regions appear only as lines.
						fillPaint.setColor(-16777216);
						fillPaint.setStyle(Paint.Style.STROKE);
						fillPaint.setStrokeWidth(1.0F);
						fillColor = AppUtils.getColor(context, R.color.colorListDivider);
					}
					fillPaint.setColor(fillColor);
					borderPaint.setColor(borderColor);
					Path path = MapGeometry.toPath(shape);
					// Ocean gets a vertical gradient over the view height, mirrored beyond it.
					if (region.getType() == GameState.TYPE_OCEAN) {
						fillPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, getHeight(),
								AppUtils.getColor(context, R.color.colorMapOcean01),
								AppUtils.getColor(context, R.color.colorMapOcean02), Shader.TileMode.MIRROR));
						canvas.drawPath(path, fillPaint);
					}
					if (region.getType() == GameState.TYPE_LAND || region.getType() == GameState.TYPE_TERRITORY) {
						canvas.drawPath(path, fillPaint);
						// Borders are drawn on land only when fillEnabled is set, so far-out views
						// show fill without outlines.
						if (fillEnabled > 0) {
							canvas.drawPath(path, borderPaint);
						}
					}
					if (region.getType() == GameState.TYPE_SEA) {
						canvas.drawPath(path, fillPaint);
					}
					if (region.getType() == GameState.TYPE_VOID) {
						canvas.drawPath(path, fillPaint);
					}
					drawn = true;
				}
			}
			// Records whether any path was drawn; the hit test's visibility check relies on the
			// frame before the touch.
			region.setVisible(drawn ? 1 : 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the HUD: a top bar with the title flag, map title and zoom percent, then the button
	 * grid, created on first use. Below come a bottom bar describing the selected region, a
	 * ranking panel on the left, and, in config mode, a progress panel with the newest score log
	 * entries. All sizes are divisions of the view width and height.
	 */
	private void drawOverlay(Canvas canvas, MapCountry overlay, long polygon) {
		try {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(AppUtils.getColor(context, R.color.colorMapDesc));
			paint.setAlpha(125);
			// For a 1080 x 1920 view: half is 540, quarter 270, eighth 135, rowHeight 128, halfRow
			// 64, text size 42.
			int width = getMapWidth(false);
			int half = width / 2;
			int quarter = half / 2;
			int eighth = quarter / 2;
			int sixteenth = eighth / 2;
			int height = getMapHeight(false, false);
			int rowHeight = height / 15;
			int halfRow = height / 30;
			int textSize = height / 45;
			int smallRow = height / 60;
			int viewHeight = getMapHeight(false, true);
			Paint textPaint = new Paint();
			textPaint.setColor(-1);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);
			MapCountry titleCountry;
			if (!polygonCountryCode.equals("")) {
				titleCountry = gameState.findMapByCode(polygonCountryCode);
			} else {
				titleCountry = null;
			}
			float flagW = titleFlagWidth;
			float flagH = titleFlagHeight;
			float eighthF = eighth;
			// A title flag wider than an eighth of the view is scaled to 90 % of that eighth,
			// keeping its aspect ratio. For example, 200 wide with an eighth of 135 becomes 200 *
			// (135 / 200) * 0.9 = 121.5.
			float ratio = eighthF / flagW;
			if (flagW > eighthF) {
				flagW = flagW * ratio * 0.9F;
				flagH = flagH * ratio * 0.9F;
			}
			Bitmap titleFlag;
			if (titleCountry != null) {
				// The same flag rule as elsewhere, written as nested tests: resource with source
				// 0, or no resource with source 1.
				if (titleCountry.getFlagResId() <= 0 || titleCountry.getInfo().getFlagSource() != 0) {
					if (titleCountry.getFlagResId() != 0) {
						titleFlag = null;
					} else if (titleCountry.getInfo().getFlagSource() != 1) {
						titleFlag = null;
					} else {
						titleFlag = getFlagBitmap(titleCountry, (int) flagW, (int) flagH);
					}
				} else {
					titleFlag = getFlagBitmap(titleCountry, (int) flagW, (int) flagH);
				}
			} else {
				titleFlag = null;
			}
			// The top bar is one row high across the whole width and is hidden from
			// MAP_SHOW_NO_BARS on.
			if (modeMapShow < MapMarker.MAP_SHOW_NO_BARS) {
				Path path = new Path();
				float zero = 0;
				path.moveTo(zero, zero);
				float right = width;
				path.lineTo(right, zero);
				float bottom = rowHeight;
				path.lineTo(right, bottom);
				path.lineTo(zero, bottom);
				path.lineTo(zero, zero);
				canvas.drawPath(path, paint);
			}
			int flagOffset;
			if (modeMapShow < MapMarker.MAP_SHOW_NO_BARS) {
				if (titleFlag != null) {
					Paint flagPaint = new Paint();
					flagOffset = titleFlag.getWidth();
					// The flag starts at an eighth and the title at a quarter. flagOffset later
					// narrows the place title in the bottom bar by the flag width.
					canvas.drawBitmap(titleFlag, eighth + 2, 2, flagPaint);
				} else {
					flagOffset = 0;
				}
				TextWrapper title = createText(textPaint, currentMapTitle + " ", half + 10, rowHeight);
				int textX = quarter + 2;
				title.drawLines(canvas, textX, 2);
				// Zoom as a percent with one decimal; scale 5 shows 500.0%. Config mode appends
				// the turn number.
				String scaleText = AppUtils.formatDecimal(scale * 100.0F, "%.1f") + "%";
				createText(textPaint,
						configMode == 1 ? scaleText + " (" + AppUtils.intToString(gameState.getTurn()) + ")" : scaleText,
						quarter, rowHeight).drawLines(canvas, textX, halfRow + 2);
			} else {
				flagOffset = 0;
			}
			// Buttons are created once from the sizes and state at that moment; later only the two
			// settings labels are refreshed. Other label or state changes need refresh(true),
			// which empties the list.
			if (buttons.size() == 0) {
				String setLabel = statusMap == 1
						? polygonSelectedStatus == 0 ? getResources().getString(R.string.b_set)
								: getResources().getString(R.string.b_reset)
						: "";
				Bitmap setIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_button_set),
						rowHeight, rowHeight, true);
				Bitmap resetIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_button_reset),
						rowHeight, rowHeight, true);
				float zero = 0;
				int firstRow = rowHeight * 1;
				float firstRowF = firstRow;
				// Coordinates are left, top, right, bottom, as the drawing loop below uses them.
				// The top row holds the set button at the left and lock over the right quarter.
				// The second row splits the width among set type, previous, next, political,
				// selective, zoom in and zoom out.
				MapMarker setButton = new MapMarker(MapMarker.ID_SET, MapMarker.TYPE_COMMON, setLabel,
						MapMarker.VISIBLE_NORMAL, zero, zero, eighthF, firstRowF, setIcon, resetIcon, null, true);
				buttons.add(setButton);
				MapMarker emptyButton = new MapMarker(MapMarker.ID_EMPTY, MapMarker.TYPE_COMMON, "",
						MapMarker.VISIBLE_NORMAL, eighth * 2, zero, eighthF, firstRowF, null, null, null, true);
				buttons.add(emptyButton);
				String lockLabel = getResources().getString(R.string.b_blocked);
				// The lock label reads blocked, unlocked when statusMap is 1, or next in config
				// mode.
				if (configMode == 0) {
					if (statusMap == 1) {
						lockLabel = getResources().getString(R.string.b_unlocked);
					}
				} else {
					lockLabel = getResources().getString(R.string.b_next);
				}
				Bitmap lockedIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_button_locked),
						rowHeight, rowHeight, true);
				Bitmap unlockedIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_button_unlocked),
						rowHeight, rowHeight, true);
				Bitmap nextIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_button_next),
						rowHeight, rowHeight, true);
				int threeQuarters = half + quarter;
				float threeQuartersF = threeQuarters;
				float widthF = width;
				MapMarker lockButton = new MapMarker(MapMarker.ID_LOCK, MapMarker.TYPE_COMMON, lockLabel,
						MapMarker.VISIBLE_NORMAL, threeQuartersF, zero, widthF, firstRowF, lockedIcon, unlockedIcon,
						nextIcon, true);
				buttons.add(lockButton);
				String setTypeLabel = statusMap == 1
						? configureMapSetType == 0
								? getResources().getString(R.string.b_set) + " "
										+ getResources().getString(R.string.s_province)
								: getResources().getString(R.string.b_set) + " "
										+ getResources().getString(R.string.s_country)
						: "";
				int secondRow = rowHeight * 2;
				float secondRowF = secondRow;
				MapMarker setTypeButton = new MapMarker(MapMarker.ID_SET_TYPE, MapMarker.TYPE_COMMON, setTypeLabel,
						MapMarker.VISIBLE_NORMAL, 0, firstRowF, 0 + quarter, secondRowF, null, null, null, true);
				buttons.add(setTypeButton);
				String previousLabel = getResources().getString(R.string.b_prevoius);
				boolean previousEnabled;
				// Previous is enabled only outside config mode once currentPage reaches
				// pageLimitB, and next while currentPage is below pageTotal. A disabled button
				// gets an empty label and ignores touches.
				if (configMode == 0 && currentPage >= pageLimitB) {
					previousEnabled = true;
				} else {
					previousLabel = "";
					previousEnabled = false;
				}
				float previousRight = quarter + eighth;
				MapMarker previousButton = new MapMarker(MapMarker.ID_PREVIOUS, MapMarker.TYPE_COMMON, previousLabel,
						MapMarker.VISIBLE_NORMAL, quarter, firstRowF, previousRight, secondRowF, null, null, null,
						previousEnabled);
				buttons.add(previousButton);
				String nextLabel = getResources().getString(R.string.b_next);
				boolean nextEnabled;
				if (configMode == 0 && currentPage < pageTotal) {
					nextEnabled = true;
				} else {
					nextLabel = "";
					nextEnabled = false;
				}
				float halfF = half;
				MapMarker nextButton = new MapMarker(MapMarker.ID_NEXT, MapMarker.TYPE_COMMON, nextLabel,
						MapMarker.VISIBLE_NORMAL, previousRight, firstRowF, halfF, secondRowF, null, null, null,
						nextEnabled);
				buttons.add(nextButton);
				float politicalRight = half + eighth;
				MapMarker politicalButton = new MapMarker(MapMarker.ID_POLITICAL, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.b_political), MapMarker.VISIBLE_NORMAL, halfF, firstRowF,
						politicalRight, secondRowF, null, null, null, true);
				buttons.add(politicalButton);
				MapMarker selectiveButton = new MapMarker(MapMarker.ID_SELECTIVE, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.b_selective), MapMarker.VISIBLE_NORMAL, politicalRight,
						firstRowF, threeQuartersF, secondRowF, null, null, null, true);
				buttons.add(selectiveButton);
				float zoomInRight = threeQuarters + eighth;
				MapMarker zoomInButton = new MapMarker(MapMarker.ID_ZOOM_IN, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.b_zoom_in), MapMarker.VISIBLE_NORMAL, threeQuartersF,
						firstRowF, zoomInRight, secondRowF, null, null, null, true);
				buttons.add(zoomInButton);
				MapMarker zoomOutButton = new MapMarker(MapMarker.ID_ZOOM_OUT, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.b_zoom_out), MapMarker.VISIBLE_NORMAL, zoomInRight,
						firstRowF, widthF, secondRowF, null, null, null, true);
				buttons.add(zoomOutButton);
				int bottomBarTop = viewHeight - secondRow;
				float lastRowTop = viewHeight - firstRow;
				// Settings labels carry the current mode numbers and stay visible in every map
				// mode.
				MapMarker settingsAButton = new MapMarker(MapMarker.ID_SETTINGS_A, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.d_settings) + " A" + AppUtils.intToString(modeMapShow),
						MapMarker.VISIBLE_ALWAYS, threeQuartersF, bottomBarTop, widthF, lastRowTop, null, null, null,
						true);
				buttons.add(settingsAButton);
				MapMarker settingsBButton = new MapMarker(MapMarker.ID_SETTINGS_B, MapMarker.TYPE_COMMON,
						getResources().getString(R.string.d_settings) + " B" + AppUtils.intToString(modeFlagShow),
						MapMarker.VISIBLE_ALWAYS, threeQuartersF, lastRowTop, widthF, viewHeight - rowHeight * 0, null,
						null, null, true);
				buttons.add(settingsBButton);
				// The close button is a quarter wide, 10 px in from the right edge, above the
				// bottom bar; it shows only when the round has finished.
				MapMarker closeButton = new MapMarker(MapMarker.ID_CLOSE, MapMarker.TYPE_CLOSE,
						getResources().getString(R.string.d_close), MapMarker.VISIBLE_ON_FINISH, width - quarter - 10,
						viewHeight - rowHeight * 3 - 10, width - 10, bottomBarTop - 10, null, null, null, true);
				buttons.add(closeButton);
			} else {
				for (int n = 0; n < buttons.size(); n++) {
					MapMarker button = buttons.get(n);
					if (button.id == MapMarker.ID_SETTINGS_A) {
						button.label = getResources().getString(R.string.d_settings) + " A"
								+ AppUtils.intToString(modeMapShow);
					}
					if (button.id == MapMarker.ID_SETTINGS_B) {
						button.label = getResources().getString(R.string.d_settings) + " B"
								+ AppUtils.intToString(modeFlagShow);
					}
				}
			}
			Paint buttonPaint = new Paint();
			Paint outlinePaint = new Paint();
			buttonPaint.setStyle(Paint.Style.FILL);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth(2.0F);
			outlinePaint.setColor(AppUtils.getColor(context, R.color.colorMapNormal));
			// The bottom bar is two rows high and spans the whole width.
			if (modeMapShow < MapMarker.MAP_SHOW_NO_BARS) {
				Path path = new Path();
				float zero = 0;
				int barTop = viewHeight - rowHeight * 2;
				float barTopF = barTop;
				path.moveTo(zero, barTopF);
				float right = width;
				path.lineTo(right, barTopF);
				float bottom = viewHeight - rowHeight * 0;
				path.lineTo(right, bottom);
				path.lineTo(zero, bottom);
				path.lineTo(zero, barTopF);
				canvas.drawPath(path, paint);
				long selected = selectedPolygon;
				if (selected > 0L) {
					MapRegion region = gameState.getRegionById(selected);
					Place place;
					MapCountry country;
					CountryStats countryState;
					// Only land and sea selections are described. A missing owner falls back to
					// the L_LX country.
					if (region != null && region.getType() == GameState.TYPE_LAND
							|| region != null && region.getType() == GameState.TYPE_SEA) {
						place = gameState.getPlaceById(region.getInfo().getId());
						country = gameState.getCountry(place.getOwnerId());
						if (country == null) {
							country = gameState.findMapByCode("L_LX");
						}
						countryState = gameState.getCountryState(country.getInfo().getId());
					} else {
						countryState = null;
						place = null;
						country = null;
					}
					if (place != null) {
						// The place title and the region weight go on the first bar row, the
						// owner's total on the second.
						if (region.getType() == GameState.TYPE_LAND || region.getType() == GameState.TYPE_TERRITORY) {
							createText(textPaint, place.getTitle(), half - flagOffset, rowHeight).drawLines(canvas, quarter,
									rowHeight / 4 + barTop);
							createText(textPaint, AppUtils.intToString(region.getWeight()), quarter, rowHeight)
									.drawLines(canvas, half + eighth, barTop + rowHeight / 4);
						}
						if (countryState != null) {
							createText(textPaint, AppUtils.intToString(countryState.getTotal()),
									quarter, rowHeight).drawLines(canvas, half + eighth,
											viewHeight - rowHeight * 1 + rowHeight / 4);
						}
						Bitmap flag;
						if (country.getFlagResId() > 0 && country.getInfo().getFlagSource() == 0
								|| country.getFlagResId() == 0 && country.getInfo().getFlagSource() == 1) {
							flag = getFlagBitmap(country, (int) flagW, (int) flagH);
						} else {
							flag = getFlagBitmap(gameState.findMapByCode("L_LX"), (int) flagW, (int) flagH);
						}
						if (flag != null) {
							// The flag sits at the left edge, centred on the line between the two
							// bar rows.
							canvas.drawBitmap(flag, 2, viewHeight - rowHeight - flagH / 2.0F, new Paint());
						}
						String countryName = country.getInfo().getName();
						// Land and territory add the owner's region count, as in "Name (12)".
						createText(textPaint,
								region.getType() != GameState.TYPE_LAND && region.getType() != GameState.TYPE_TERRITORY
										? countryName
										: countryName + " ("
												+ AppUtils.intToString(gameState.countRegions(country.getInfo().getId()))
												+ ")",
								half, rowHeight).drawLines(canvas, quarter, viewHeight - rowHeight + rowHeight / 4);
					}
				}
			}
			Paint iconPaint = new Paint();
			iconPaint.setAlpha(125);
			for (int n = 0; n < buttons.size(); n++) {
				MapMarker button = buttons.get(n);
				int visibility = button.visibility;
				// A button is drawn when it is always visible, or, for finish buttons, when the
				// round has finished, or, for the rest, when its visibility value exceeds
				// modeMapShow.
				if (visibility == MapMarker.VISIBLE_ALWAYS || (visibility == MapMarker.VISIBLE_ON_FINISH
						? subMode == MapMarker.SUB_MODE_FINISHED : visibility > modeMapShow)) {
					Path path = new Path();
					path.moveTo(button.left, button.top);
					path.lineTo(button.right, button.top);
					path.lineTo(button.right, button.bottom);
					path.lineTo(button.left, button.bottom);
					path.lineTo(button.left, button.top);
					boolean visible;
					if (button.type == MapMarker.TYPE_COMMON) {
						int id = button.id;
						// The pressed button gets the pressed colour. Otherwise the button of the
						// current map mode is marked selected and the rest are normal.
						if (id == touchedButton) {
							buttonPaint.setColor(AppUtils.getColor(context, R.color.colorButtonPressed));
						} else {
							int mode = mapMode;
							buttonPaint.setColor(mode == MODE_NORMAL && id == MapMarker.ID_POLITICAL
									|| mode == MODE_DIPLOMACY && id == MapMarker.ID_SELECTIVE
									|| mode == MODE_BUILD && id == MapMarker.ID_BUILD
											? AppUtils.getColor(context, R.color.colorButtonSelected)
											: AppUtils.getColor(context, R.color.colorButtonNormal));
						}
						visible = true;
					} else {
						visible = false;
					}
					if (button.type == MapMarker.TYPE_CLOSE) {
						Context colorContext;
						int colorRes;
						if (button.id == touchedButton) {
							colorContext = context;
							colorRes = R.color.colorButtonPressed;
						} else {
							colorContext = context;
							colorRes = R.color.colorButtonNormal;
						}
						buttonPaint.setColor(AppUtils.getColor(colorContext, colorRes));
						// A close button is shown only while the progress panel is allowed and the
						// round has finished.
						if (subMode == MapMarker.SUB_MODE_FINISHED && modeFlagShow < MapMarker.FLAG_SHOW_NO_PROGRESS) {
							visible = true;
						}
					}
					if (button.type != MapMarker.TYPE_COMMON) {
						Context colorContext;
						int colorRes;
						if (button.id == touchedButton) {
							colorContext = context;
							colorRes = R.color.colorButtonPressed;
						} else {
							colorContext = context;
							colorRes = R.color.colorButtonNormal;
						}
						buttonPaint.setColor(AppUtils.getColor(colorContext, colorRes));
						int mode = mapMode;
						// Non-common buttons also become visible when their type matches the
						// current mode or covers all modes.
						if (mode == MODE_NORMAL && button.type == MapMarker.TYPE_NORMAL_MODE
								|| (mode == MODE_DIPLOMACY && button.type == MapMarker.TYPE_DIPLOMACY_MODE
										|| mode == MODE_BUILD && button.type == MapMarker.TYPE_BUILD_MODE
										|| button.type == MapMarker.TYPE_ALL_MODES)) {
							visible = true;
						}
					}
					if (visible) {
						// Fill is translucent and the outline opaque; the label is inset 2 px
						// within the button.
						buttonPaint.setAlpha(125);
						canvas.drawPath(path, buttonPaint);
						canvas.drawPath(path, outlinePaint);
						createText(textPaint, button.label, (int) (button.right - button.left - 4.0F),
								(int) (button.bottom - button.top - 4.0F)).drawLines(canvas, (int) button.left + 2,
										(int) button.top);
						// The set icon shows only when statusMap is 1, the normal image for status
						// 0 and the pressed image otherwise, aligned to the button's right edge.
						if (button.id == MapMarker.ID_SET) {
							Bitmap icon;
							if (statusMap == 1) {
								if (polygonSelectedStatus == 0) {
									icon = button.normalImage;
								} else {
									icon = button.pressedImage;
								}
							} else {
								icon = null;
							}
							if (icon != null) {
								canvas.drawBitmap(icon, button.right - button.normalImage.getWidth(), button.top, iconPaint);
							}
						}
						if (button.id == MapMarker.ID_LOCK) {
							// Outside config mode the lock shows the pressed image when statusMap
							// is 1, otherwise the normal image; config mode shows the disabled
							// image.
							canvas.drawBitmap(
									configMode == 0 ? statusMap == 1 ? button.pressedImage : button.normalImage : button.disabledImage,
									button.right - button.normalImage.getWidth(), button.top, iconPaint);
						}
					}
				}
			}
			// ranking panel on the left side
			if (modeFlagShow < MapMarker.FLAG_SHOW_NO_RANKING) {
				Path path = new Path();
				float zero = 0;
				int panelTop = rowHeight * 2;
				float panelTopF = panelTop;
				path.moveTo(zero, panelTopF);
				float right = quarter;
				path.lineTo(right, panelTopF);
				float bottom = viewHeight - panelTop;
				path.lineTo(right, bottom);
				path.lineTo(zero, bottom);
				path.lineTo(zero, panelTopF);
				canvas.drawPath(path, paint);
				if (gameState.getRanking().size() > 0) {
					int spacing = 0;
					for (int n = 0; n < gameState.getRanking().size(); n++) {
						ScoreEntry entry = gameState.getRanking().get(n);
						spacing += 2;
						float rowTop = panelTop + spacing;
						if ((n + 2) * flagH + rowTop >= bottom) {
							break;
						}
						MapCountry country = gameState.findMapByCode(entry.getCountryCode());
						if (country != null) {
							Bitmap flag;
							if (country.getFlagResId() > 0 && country.getInfo().getFlagSource() == 0
									|| country.getFlagResId() == 0 && country.getInfo().getFlagSource() == 1) {
								flag = getFlagBitmap(country, (int) flagW, (int) flagH);
							} else {
								flag = getFlagBitmap(gameState.findMapByCode("L_LX"), (int) flagW, (int) flagH);
							}
							if (flag != null) {
								canvas.drawBitmap(flag, 2, (n + 1) * flagH + rowTop - flagH / 2.0F, new Paint());
							}
							String name = entry.getName();
							// The rank number is shown only in config mode.
							String rank = configMode == 1 ? " (" + AppUtils.intToString(entry.getRank()) + ")" : "";
							String line = name + " " + AppUtils.intToString(entry.getPoints()) + rank;
							int flagWidthInt = (int) flagW;
							createText(textPaint, line, quarter - 2 - flagWidthInt - 2, (int) (flagH * 1.0F)).drawLines(canvas,
									2 + flagWidthInt + 2,
									(int) (rowTop + (n + 1) * flagH - textPaint.getTextSize() / 2.0F));
						}
					}
				}
			}
			// progress panel while a game round runs or has finished
			if (modeFlagShow < MapMarker.FLAG_SHOW_NO_PROGRESS && configMode == 1) {
				int state = subMode;
				if (state == MapMarker.SUB_MODE_RUNNING || state == MapMarker.SUB_MODE_FINISHED) {
					Path path = new Path();
					// The panel spans from 10 px right of the ranking panel to 10 px from the
					// view's right edge, inset 10 px from both bars.
					int panelLeft = quarter + 10;
					float panelLeftF = panelLeft;
					int panelTop = rowHeight * 2;
					float panelTopF = panelTop + 10;
					path.moveTo(panelLeftF, panelTopF);
					float panelRightF = width - 10;
					path.lineTo(panelRightF, panelTopF);
					int panelBottom = viewHeight - panelTop;
					float panelBottomF = panelBottom - 10;
					path.lineTo(panelRightF, panelBottomF);
					path.lineTo(panelLeftF, panelBottomF);
					path.lineTo(panelLeftF, panelTopF);
					canvas.drawPath(path, paint);
					// For example, progress1 40 and progress2 10 give the wait text plus "40 %
					// [#10 %]". At 100 the wait text is dropped, and progress2 shows only when
					// positive.
					String secondProgress = progress2 > 0 ? " [#" + AppUtils.intToString(progress2) + " %]" : "";
					String waitText = getResources().getString(R.string.d_please_wait) + " ";
					String progressText = (progress1 == 100 ? "" : waitText) + AppUtils.intToString(progress1) + " %"
							+ secondProgress;
					float lineHeight = flagH * 1.0F;
					int lineHeightInt = (int) lineHeight;
					createText(textPaint, progressText, half - 10 - 2, lineHeightInt).drawLines(canvas,
							half + sixteenth - 2,
							(int) (panelTop + 0 + lineHeight - textPaint.getTextSize() / 2.0F) + 10);
					if (gameState.getScoreLog().size() > 0) {
						int spacing = 0;
						int fitting = 0;
						// A first pass counts how many entries fit, using the same row step as the
						// drawing loop.
						for (int n = 0; n < gameState.getScoreLog().size(); n++) {
							ScoreEntry entry = gameState.getScoreLog().get(n);
							spacing += 2;
							if (panelTop + spacing + (n + 2) * flagH >= panelBottom) {
								break;
							}
							fitting++;
						}
						// show the newest entries that fit into the panel
						int n = gameState.getScoreLog().size() - fitting;
						int rowSpacing = 0;
						int row = 0;
						for (; n < gameState.getScoreLog().size(); n++) {
							ScoreEntry entry = gameState.getScoreLog().get(n);
							rowSpacing += 2;
							float rowTop = panelTop + rowSpacing;
							if ((row + 2) * flagH + rowTop >= panelBottom) {
								return;
							}
							MapCountry country = gameState.findMapByCode(entry.getCountryCode());
							CountryStats countryState = gameState.getCountryStateByCode(entry.getCountryCode());
							if (country != null) {
								Bitmap flag;
								if ((country.getFlagResId() <= 0 || country.getInfo().getFlagSource() != 0)
										&& (country.getFlagResId() != 0 || country.getInfo().getFlagSource() != 1)) {
									flag = getFlagBitmap(gameState.findMapByCode("L_LX"), (int) flagW, (int) flagH);
								} else {
									flag = getFlagBitmap(country, (int) flagW, (int) flagH);
								}
								if (flag != null) {
									canvas.drawBitmap(flag, panelLeft + 2, (row + 1) * flagH + rowTop - flagH / 2.0F + 10.0F,
											new Paint());
								}
								String sign;
								// Positive points get a plus sign. -9999 prints no number at all.
								if (entry.getPoints() > 0) {
									sign = "+";
								} else {
									if (entry.getPoints() != 0) {
										entry.getPoints();
									}
									sign = "";
								}
								String points = sign
										+ (entry.getPoints() == -9999 ? "" : AppUtils.intToString(entry.getPoints()));
								// Adds the country's gain and loss, as in "Name +5 (+3/-1)".
								String line = entry.getName() + " " + points + " (+" + countryState.getGain() + "/-"
										+ countryState.getLoss() + ")";
								AppUtils.logDebug("VON56", line);
								int flagWidthInt = (int) flagW;
								TextWrapper lineText = createText(textPaint, line, half - 2 - flagWidthInt - 2,
										lineHeightInt);
								// row is advanced before drawing, so the first entry's text sits
								// one flag height below the panel top.
								row++;
								lineText.drawLines(canvas, quarter + 2 + flagWidthInt + 10 + 2,
										(int) (rowTop + row * flagH - textPaint.getTextSize() / 2.0F) + 10);
							}
						}
						return;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Grows flag sizes at most once per view when they are small for its height. Flags are
	 * compared with 1/40 of the height and title flags with 1/20, in two steps of 1.5x and 2x. For
	 * a height of 1920 the flag limit is 48: a 12 high flag becomes 18, then 36, while a 20 high
	 * flag becomes 30 and stops.
	 */
	private void applyDensity() {
		if (!densityApplied) {
			int titleLimit = getMapHeight(false, false) / 20;
			int flagLimit = getMapHeight(false, false) / 40;
			int height = flagHeight;
			if (height * 1.5 < flagLimit) {
				flagWidth = flagWidth * 150 / 100;
				flagHeight = height * 150 / 100;
			}
			int height2 = flagHeight;
			if (height2 * 2.0 < flagLimit) {
				flagWidth = flagWidth * 200 / 100;
				flagHeight = height2 * 200 / 100;
			}
			int titleHeight = titleFlagHeight;
			if (titleHeight * 1.5 < titleLimit) {
				titleFlagWidth = titleFlagWidth * 150 / 100;
				titleFlagHeight = titleHeight * 150 / 100;
			}
			int titleHeight2 = titleFlagHeight;
			if (titleHeight2 * 2.0 < titleLimit) {
				titleFlagWidth = titleFlagWidth * 200 / 100;
				titleFlagHeight = titleHeight2 * 200 / 100;
			}
			densityApplied = true;
		}
	}

	/**
	 * The key is "b" or "s" plus the resource id without the size, so the first size loaded for a
	 * resource is reused for all later requests.
	 */
	private Bitmap getIconBitmap(int kind, int resId, float width, float height) {
		String key = (kind == 1 ? "b" : "s") + AppUtils.intToString(resId);
		BitmapDrawable drawable = bitmapCache.get(key);
		Bitmap bitmap;
		if (drawable == null) {
			bitmap = AppUtils.loadIndexedBitmap(context.getResources(), resId, 1, (int) width, (int) height, "aaa", true).image;
			CachedBitmapDrawable cached = new CachedBitmapDrawable(getResources(), bitmap);
			bitmapCache.put(key, cached);
		} else {
			bitmap = drawable.getBitmap();
		}
		return bitmap;
	}

	/**
	 * The key combines width, height and country id, so each size is cached separately. Flag
	 * source 0 loads the flag resource. Otherwise a stored bitmap is loaded through DbUtils, or
	 * rendered from the country's flag data when none is stored. A null result is not cached, so
	 * the next frame tries again.
	 */
	private Bitmap getFlagBitmap(MapCountry country, float width, float height) {
		String key = AppUtils.formatFloat(width) + AppUtils.formatFloat(height)
				+ AppUtils.longToString(country.getInfo().getId());
		CachedBitmapDrawable cached = bitmapCache.get(key);
		Bitmap bitmap;
		if (cached == null) {
			if (country.getInfo().getFlagSource() == 0) {
				bitmap = AppUtils.loadIndexedBitmap(context.getResources(), country.getFlagResId(), 1, (int) width,
						(int) height, "aaa", true).image;
			} else {
				FlagRenderer renderer = new FlagRenderer(context);
				TMApplication application = this.app;
				long countryId = country.getInfo().getId();
				int widthInt = (int) width;
				int heightInt = (int) height;
				bitmap = DbUtils.loadBitmap(application, countryId, widthInt, heightInt, true);
				if (bitmap == null) {
					bitmap = renderer.render(country.getInfo().getFlagData(), null, null, widthInt, heightInt);
				}
			}
			if (bitmap != null) {
				cached = new CachedBitmapDrawable(getResources(), bitmap);
			}
			if (cached != null) {
				bitmapCache.put(key, cached);
			}
		} else {
			bitmap = cached.getBitmap();
		}
		return bitmap;
	}

	/**
	 * With fullMap false it returns the view height, freshly measured or cached; a cached 0 is
	 * re-read. With fullMap true it returns the vertical distance between the first and third
	 * point of the T_OC01 region's first path in current screen coordinates, or mapData.getMaxY()
	 * without that region; measured does not matter then.
	 */
	public int getMapHeight(boolean fullMap, boolean measured) {
		int measuredHeight;
		if (!fullMap) {
			if (measured) {
				measuredHeight = getMeasuredHeight();
			} else {
				if (cachedHeight == 0) {
					cachedHeight = getMeasuredHeight();
				}
				measuredHeight = cachedHeight;
			}
		} else {
			MapRegion ocean = gameState.findRegion("T_OC01");
			float abs;
			if (ocean != null) {
				MapRing shape = ocean.getPaths().get(0);
				MapPoint first = shape.points.get(0);
				MapPoint third = shape.points.get(2);
				abs = Math.abs(first.y - third.y);
			} else {
				abs = mapData.getMaxY();
			}
			measuredHeight = (int) abs;
		}
		return measuredHeight;
	}

	/**
	 * Linear search by id; -1 and unknown ids give null. The centre is the region's label point in
	 * screen coordinates, paired with its original coordinates and code.
	 */
	public RegionCenter getRegionCenter(long polygon) {
		if (polygon != -1L) {
			for (int n = 0; n < mapData.regions.size(); n++) {
				MapRegion region = mapData.regions.get(n);
				if (polygon == region.getInfo().getId()) {
					return new RegionCenter(region.getLabelPoint().x, region.getLabelPoint().y,
							region.getLabelPoint().originalX, region.getLabelPoint().originalY, region.getInfo().getCode());
				}
			}
		}
		return null;
	}

	/**
	 * Same rules as getMapHeight but on the x axis; the on-screen width is always cached once it
	 * is nonzero.
	 */
	public int getMapWidth(boolean fullMap) {
		int width;
		if (!fullMap) {
			if (cachedWidth == 0) {
				cachedWidth = getMeasuredWidth();
			}
			width = cachedWidth;
		} else {
			MapRegion ocean = gameState.findRegion("T_OC01");
			float abs;
			if (ocean != null) {
				MapRing shape = ocean.getPaths().get(0);
				MapPoint first = shape.points.get(0);
				MapPoint third = shape.points.get(2);
				abs = Math.abs(first.x - third.x);
			} else {
				abs = mapData.getMaxX();
			}
			width = (int) abs;
		}
		return width;
	}

	/**
	 * Forces a new frame: the change time opens the one-second window, and drawCount 0 makes the
	 * render thread draw even if no value changed.
	 */
	public void refresh(boolean clearButtons) {
		if (clearButtons) {
			// The render thread builds and reads the list while it holds the holder.
			synchronized (surfaceHolder) {
				buttons.clear();
			}
		}
		renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
		drawCount = 0L;
	}

	public void setMapDetail(int detail) {
		mapData.restoreOriginal(detail);
	}

	@SuppressLint("WrongThread")
	public String saveMapImage(String path) {
		String result;
		try {
			// The map is transformed first, so getLeftScreen and getTopScreen return screen
			// coordinates, and negating them moves that point to 0.
			updateTransform();
			// offsetX and offsetY keep these values after saving, so the view shows the shifted
			// map until they are set again.
			offsetX = -getLeftScreen();
			float top = offsetY = -getTopScreen();
			mapData.translate(detailLevel, offsetX, top);
			int width = getMapWidth(true);
			int height = getMapHeight(true, true);
			// Sizes beyond 6000 x 3600 are refused with a message instead of allocating the
			// bitmap.
			if (width <= 6000 && height <= 3600) {
				result = "";
			} else {
				result = "Too large bitmap";
			}
			if (result.equals("")) {
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// offscreen true draws every path and skips place labels; phase 2 gives highlights
				// their first blink colour.
				drawMap(new Canvas(bitmap), true, 2);
				File file = new File(path);
				FileOutputStream stream = null;
				try {
					file.createNewFile();
					stream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				} catch (Exception e) {
					result = e.getMessage();
				} finally {
					if (stream != null) {
						stream.flush();
						stream.close();
					}
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}
		} catch (Exception e) {
			result = e.getMessage();
		}
		// An empty string means the PNG was written; anything else is the error text.
		return result;
	}

	/**
	 * Assigns each detail's value to its province through gameState.assign, using getColdCode when
	 * primary and getConewCode otherwise. It then stores the page values and rebuilds the buttons
	 * so that previous and next match the new page.
	 */
	public void applyDetails(List<HiDetail> details, int pageLimitA, int currentPage, int pageLimitB, int pageTotal,
			boolean primary) {
		for (int n = 0; n < details.size(); n++) {
			HiDetail detail = details.get(n);
			String value = detail.getColdCode();
			if (!primary) {
				value = detail.getConewCode();
			}
			gameState.assign(detail.getPrCode(), value);
		}
		this.pageLimitA = pageLimitA;
		this.pageLimitB = pageLimitB;
		this.pageTotal = pageTotal;
		this.currentPage = currentPage;
		refresh(true);
	}

	/**
	 * Rebuilding is needed because the set type label is baked into the button when the list is
	 * created.
	 */
	public void setConfigureMapSetType(int setType, boolean refresh) {
		configureMapSetType = setType;
		if (refresh) {
			refresh(true);
		}
	}

	/**
	 * SET_PROVINCE assigns and SET_COUNTRY unassigns; any other change value only updates paging
	 * and redraws.
	 */
	public void applyChange(String code, String value, int change, int pageLimitA, int currentPage, int pageLimitB,
			int pageTotal, boolean clearButtons) {
		if (change == MapMarker.SET_PROVINCE) {
			gameState.assign(code, value);
		} else if (change == MapMarker.SET_COUNTRY) {
			gameState.unassign(code, value);
		}
		this.pageLimitA = pageLimitA;
		this.pageLimitB = pageLimitB;
		this.pageTotal = pageTotal;
		this.currentPage = currentPage;
		refresh(clearButtons);
	}

	/**
	 * Also drops any selection, including a pending one; resetBlink restarts the blink at phase 2.
	 */
	public void setPolygonCountryCode(String code, int selectedStatus, boolean refresh, boolean resetBlink) {
		polygonCountryCode = code;
		polygonSelectedStatus = selectedStatus;
		selectedPolygon = 0L;
		pendingSelection = 0L;
		if (resetBlink) {
			blinkPhase = 2;
		}
		if (refresh) {
			refresh(false);
		}
	}

	/**
	 * polygonSelectedStatus resets for every status; status 0 also clears the country code.
	 */
	public void setStatusMap(int status, boolean refresh) {
		statusMap = status;
		polygonSelectedStatus = 0;
		if (status == 0) {
			polygonCountryCode = "";
		}
		if (refresh) {
			refresh(true);
		}
	}

	/**
	 * refresh clears the buttons so they are rebuilt for the new mode.
	 */
	public void setModeFlagShow(int modeFlagShow, boolean refresh) {
		this.modeFlagShow = modeFlagShow;
		if (refresh) {
			refresh(true);
		}
	}

	public void setModeMapShow(int modeMapShow, boolean refresh) {
		this.modeMapShow = modeMapShow;
		if (refresh) {
			refresh(true);
		}
	}

	/**
	 * Queues a zoom about the view centre for the render thread. Zooming in multiplies scale by
	 * factor * 1.2 and zooming out by factor * 0.9, clamped to minScale..maxScale; scale 5 with
	 * factor 1 gives 6 or 4.5. With throttle, a call more than 100 ms after the previous one only
	 * records the time. While a request is pending, new ones are dropped.
	 */
	public void zoom(boolean zoomIn, boolean throttle, float factor) {
		if (throttle && DateUtils.currentTimeMillis() - lastZoomTime > 100L) {
			lastZoomTime = DateUtils.currentTimeMillis();
			return;
		}
		lastZoomTime = DateUtils.currentTimeMillis();
		float stepFactor;
		float targetScale;
		if (zoomIn) {
			stepFactor = factor * 1.2F;
			if (!(getScale() * stepFactor < getMaxScale())) {
				targetScale = getMaxScale();
			} else {
				targetScale = getScale() * stepFactor;
			}
		} else {
			stepFactor = factor * 0.9F;
			if (!(getScale() * stepFactor > getMinScale())) {
				targetScale = getMinScale();
			} else {
				targetScale = getScale() * stepFactor;
			}
		}
		// the render thread applies the pending zoom around the view center
		if (!zoomPending) {
			zoomFocusX = getMapWidth(false) / 2;
			zoomFocusY = getMapHeight(false, true) / 2;
			zoomTarget = targetScale;
			zoomPending = true;
		}
	}

	/**
	 * Writes highlight values for the current selection and does nothing without one. Normal mode
	 * marks the region for the select actions and its neighbours with DONE for SELECT_ALT and
	 * UPGRADE. Diplomacy mode gives the region dsSelfA, the owner's other places dsSelfB, and
	 * every place of each related country that relation's status value. Callers clear old
	 * highlights first.
	 */
	public void highlightSelection(int mode, int action) {
		try {
			long selected = selectedPolygon;
			if (selected > 0L) {
				MapRegion region = gameState.getRegionById(selected);
				gameState.markSelected(region.getInfo().getId());
				int normalMode = MODE_NORMAL;
				int n = 0;
				if (mode == normalMode) {
					if (action == ACTION_SELECT || action == ACTION_SELECT_ALT) {
						region.setHighlight(STATE_ENABLED);
					}
					if ((action == ACTION_SELECT_ALT || action == ACTION_UPGRADE) && region.getNeighbors().size() > 0) {
						for (; n < region.getNeighbors().size(); n++) {
							NationScore neighbor = region.getNeighbors().get(n);
							gameState.getRegionById(neighbor.getNation().getId()).setHighlight(STATE_DONE);
						}
					}
				} else if (mode == MODE_DIPLOMACY) {
					CountryStats countryState = gameState.getCountryStateByRegion(region.getInfo().getId());
					ArrayList<Place> places = gameState.getPlacesOfCountry(countryState.getDetail().getId());
					gameState.getRegionById(region.getInfo().getId()).setHighlight(DiplomaticStatus.dsSelfA.getValue());
					for (int m = 0; m < places.size(); m++) {
						Place place = places.get(m);
						if (place.getDetail().getId() != region.getInfo().getId()) {
							gameState.getRegionById(place.getDetail().getId())
									.setHighlight(DiplomaticStatus.dsSelfB.getValue());
						}
					}
					ArrayList<DiplomaticLink> relations = gameState.getRelations(countryState);
					for (int m = 0; m < relations.size(); m++) {
						DiplomaticLink relation = relations.get(m);
						ArrayList<Place> relatedPlaces = gameState.getPlacesOfCountry(relation.getCountry().getDetail().getId());
						int value = relation.getStatus().getValue();
						for (int p = 0; p < relatedPlaces.size(); p++) {
							Place place = relatedPlaces.get(p);
							gameState.getRegionById(place.getDetail().getId()).setHighlight(value);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores all mode fields, then clears every highlight and reapplies them for the current
	 * selection, so colours match the new mode. Status 0 also resets polygonSelectedStatus.
	 */
	public void configure(int mode, int action, int extra, int status, boolean refresh, int config, int setType) {
		mapMode = mode;
		actionMode = action;
		extraMode = extra;
		statusMap = status;
		configMode = config;
		configureMapSetType = setType;
		if (status == 0) {
			polygonSelectedStatus = 0;
		}
		clearHighlight(0, 0);
		highlightSelection(mapMode, actionMode);
		if (refresh) {
			refresh(false);
		}
	}

	public void setSubMode(int subMode, boolean refresh) {
		// A sub mode of 0 leaves the current one unchanged.
		if (subMode != 0) {
			this.subMode = subMode;
		}
		if (refresh) {
			refresh(false);
		}
	}

	/**
	 * Sets scale, offset and focus, also as last-drawn values, and flags a recenter. On its next
	 * drawing pass the render thread sets the offset from the selected region's label point. A
	 * positive polygon becomes the selection and switches the map to normal mode.
	 */
	public void centerOn(float offsetX, float offsetY, float scale, float focusX, float focusY, long polygon,
			boolean draw) {
		needsRecenter = true;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
		lastScale = scale;
		this.focusX = focusX;
		this.focusY = focusY;
		lastFocusX = focusX;
		lastFocusY = focusY;
		adjustOffset();
		if (polygon > 0L) {
			selectedPolygon = polygon;
			blinkEnabled = true;
			blinkPhase = 2;
			highlightSelection(mapMode = MODE_NORMAL, actionMode);
		}
		if (draw) {
			renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
			drawCount = 0L;
		}
	}

	/**
	 * Only the first log entry with the code is updated.
	 */
	public void setScorePoints(String code, int points) {
		for (int n = 0; n < gameState.getScoreLog().size(); n++) {
			ScoreEntry entry = gameState.getScoreLog().get(n);
			if (entry.getCountryCode().equals(code)) {
				entry.setPoints(points);
				break;
			}
		}
	}

	public int getConfigureMapSetType() {
		return configureMapSetType;
	}

	/**
	 * X of the first point of the T_OC01 region's first path in current screen coordinates, or 0
	 * without that region.
	 */
	public float getLeftScreen() {
		MapRegion ocean = gameState.findRegion("T_OC01");
		return ocean != null ? ocean.getPaths().get(0).points.get(0).x : 0.0F;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public float getMinScale() {
		return minScale;
	}

	public int getModeFlagShow() {
		return modeFlagShow;
	}

	public int getModeMapShow() {
		return modeMapShow;
	}

	public String getPolygonCountryCodeSetMap() {
		return polygonCountryCode;
	}

	public int getPolygonSelectedStatusMap() {
		return polygonSelectedStatus;
	}

	public float getScale() {
		return scale;
	}

	public long getSelectedPolygon() {
		return selectedPolygon;
	}

	public int getStatusMap() {
		return statusMap;
	}

	public float getTopScreen() {
		MapRegion ocean = gameState.findRegion("T_OC01");
		return ocean != null ? ocean.getPaths().get(0).points.get(0).y : 0.0F;
	}

	/**
	 * Appends a new log entry with the id, code and name of the country's score entry and the
	 * given points; each call adds another entry.
	 */
	public void addScore(MapCountry country, int points) {
		if (country != null) {
			ScoreEntry entry = gameState.getScoreEntry(country.getInfo().getCode());
			ScoreEntry added = new ScoreEntry(entry.getId(), entry.getCountryCode(), entry.getName(), points);
			gameState.getScoreLog().add(added);
		}
	}

	/**
	 * Rebuilds screen coordinates from the original map data on the current detail level: shift by
	 * minus the focus, scale, shift back, then add the offset. For example, map x 100, focus 500,
	 * scale 2 and offset 0 give (100 - 500) * 2 + 500 = -300.
	 */
	public void updateTransform() {
		mapData.translateFromOriginal(detailLevel, -focusX, -focusY);
		mapData.scale(detailLevel, scale);
		mapData.translate(detailLevel, focusX, focusY);
		mapData.translate(detailLevel, offsetX, offsetY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			drawMap(canvas, false, blinkPhase);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	public void clearScores() {
		gameState.getScoreLog().clear();
	}

	/**
	 * Scope 0 clears every region with a positive highlight, or only those equal to value when
	 * value is nonzero. Scope 1 clears the selected region and its neighbours.
	 */
	public void clearHighlight(int scope, int value) {
		try {
			if (scope == 0) {
				for (int n = 0; n < mapData.regions.size(); n++) {
					MapRegion region = mapData.regions.get(n);
					if (region.getHighlight() > 0 && (value == 0 || region.getHighlight() == value)) {
						region.setHighlight(0);
					}
				}
			}
			if (scope == 1) {
				long selected = selectedPolygon;
				if (selected > 0L) {
					MapRegion region = gameState.getRegionById(selected);
					if (region.getNeighbors().size() > 0) {
						for (int n = 0; n < region.getNeighbors().size(); n++) {
							NationScore neighbor = region.getNeighbors().get(n);
							gameState.getRegionById(neighbor.getNation().getId()).setHighlight(0);
						}
					}
					region.setHighlight(0);
				}
			}
		} catch (Exception e) {
		}
	}

	public void setOnItemClickListener(MapActionListener listener) {
		clickListener = listener;
	}

	/**
	 * Values above 100 become 100 and negative values 0.
	 */
	public void setProgress1(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress1 = 100;
			return;
		}
		progress1 = progress;
	}

	public void setProgress2(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress2 = 100;
			return;
		}
		progress2 = progress;
	}

	/**
	 * Only records the factor and whether a scale gesture is running; the touch handler and the
	 * render thread act on these.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			try {
				scaleFactor = detector.getScaleFactor();
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// While scaling, the render thread draws even when the focus differs from the last
			// frame.
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			try {
				scaling = false;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loops until setRunning(false). Each pass applies a queued zoom and decides whether anything
	 * changed. It then sleeps 50 ms, blinking the selection every 500 ms, or draws a frame while
	 * holding the holder lock, which refresh also takes before clearing the buttons.
	 */
	protected class RenderThread extends Thread {
		private Canvas canvas;
		private SurfaceHolder holder;
		private MapSurfaceView view;
		private boolean running;
		/**
		 * Within one second of this time the loop checks for changes; after that, only drawCount 0
		 * forces a frame.
		 */
		private long lastChangeTime;
		private long lastBlinkTime;

		public RenderThread(SurfaceHolder holder, MapSurfaceView view) {
			this.holder = holder;
			this.view = view;
			running = false;
			lastChangeTime = DateUtils.currentTimeMillis();
			lastBlinkTime = 0L;
		}

		public void setLastChangeTime(long lastChangeTime) {
			this.lastChangeTime = lastChangeTime;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		@SuppressLint("WrongCall")
		public void run() {
			while (running) {
				canvas = null;
				if (zoomPending) {
					// The focus moves to the view centre and counts as last-drawn, so adjustOffset
					// only compensates the scale change and the centre stays put.
					scale = zoomTarget;
					focusX = zoomFocusX;
					focusY = zoomFocusY;
					lastFocusX = focusX;
					lastFocusY = focusY;
					adjustOffset();
					renderThread.setLastChangeTime(DateUtils.currentTimeMillis());
					zoomPending = false;
				}
				if (multiTouch) {
					multiTouch = false;
				}
				// redraw only after recent changes or before the first frame
				boolean redraw = DateUtils.currentTimeMillis() - lastChangeTime <= 1000L || drawCount == 0L;
				if (redraw) {
					// Inside the window a frame is drawn only if some view value differs from the
					// snapshot taken by the last drawMap.
					redraw = focusX != lastFocusX || focusY != lastFocusY || offsetX != lastOffsetX
							|| offsetY != lastOffsetY || scale != lastScale || previousSelection != pendingSelection
							|| selectedPolygon != previousSelected || previousStatus != touchedButton
							|| drawCount == 0L;
				}
				if (!redraw) {
					try {
						Thread.sleep(50L);
						// let the selected region blink while idle
						if (blinkEnabled && DateUtils.currentTimeMillis() - this.lastBlinkTime > 500L && selectedPolygon > 0L
								&& gameState.getRegionById(selectedPolygon) != null) {
							try {
								if (!holder.getSurface().isValid()) {
									Thread.sleep(50L);
								} else {
									canvas = holder.lockCanvas(null);
									// The phase is swapped before drawing, so consecutive blink
									// frames alternate between 2 and 3.
									if (blinkPhase == 2) {
										blinkPhase = 3;
									} else {
										blinkPhase = 2;
									}
									synchronized (holder) {
										drawMap(canvas, false, blinkPhase);
										this.lastBlinkTime = DateUtils.currentTimeMillis();
									}
								}
							} catch (Exception e) {
							} finally {
								if (canvas != null) {
									holder.unlockCanvasAndPost(canvas);
								}
							}
						}
						// An idle pass ends here and never reaches the normal drawing below.
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					if (needsRecenter) {
						RegionCenter center;
						if (selectedPolygon > 0L) {
							center = getRegionCenter(selectedPolygon);
						} else {
							center = null;
						}
						if (center != null) {
							// A focus of 0 on either axis counts as unset and is replaced by the
							// view centre.
							if (focusX == 0.0F || focusY == 0.0F) {
								focusX = getMapWidth(false) / 2;
								focusY = getMapHeight(false, true) / 2;
								lastFocusX = focusX;
								lastFocusY = focusY;
							}
							// Offset is (focus - centre) * scale on each axis; focus 540, centre
							// 300 and scale 2 give offsetX 480.
							float distanceX = focusX - center.centerX;
							float currentScale = scale;
							offsetX = distanceX * currentScale;
							offsetY = (focusY - center.centerY) * currentScale;
							if (!centerReported) {
								// Reported once per view, with action 1000000 and empty values.
								clickListener.onMapAction(null, 1000000, false, false, 0.0F, 0, 0L, 0, "", "", 0, 0);
								centerReported = true;
							}
						}
						needsRecenter = false;
					}
					if (!holder.getSurface().isValid()) {
						Thread.sleep(50L);
					} else if (!scaling && (focusX != lastFocusX || focusY != lastFocusY)) {
						Thread.sleep(50L);
					} else {
						canvas = holder.lockCanvas(null);
						synchronized (holder) {
							// Counted inside the lock so that refresh resetting it to 0 cannot
							// interleave with a frame in progress.
							drawCount++;
							view.onDraw(canvas);
						}
					}
				} catch (Exception e) {
				} finally {
					// Posting in finally hands the canvas back even when drawing threw.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

	/**
	 * A region's label point in screen coordinates (centre) and in original coordinates (origin),
	 * together with its code.
	 */
	public class RegionCenter {
		public float centerX;
		public float centerY;
		public float originX;
		public float originY;
		public String code;

		public RegionCenter(float centerX, float centerY, float originX, float originY, String code) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.originX = originX;
			this.originY = originY;
			this.code = code;
		}
	}
}
