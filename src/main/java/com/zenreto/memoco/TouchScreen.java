/*
 * Implements a multi-page freehand memo canvas as a custom View. Each finished pen stroke is kept
 * twice: as text records in pageDataStr ("page,action,x,y") and as Paths in pageData, and
 * restorePageData rebuilds the Paths from the records whenever records are edited. One finger
 * draws, two fingers scroll a virtual canvas that is the display size times virtualScale, and fit
 * mode draws the whole canvas scaled down so a tap picks the region to return to. Each page has a
 * tiled drawable background named in bgImageList, and the current page can be saved as a JPEG
 * under external storage. The view must be built with an Activity context, and setDisplaySize and
 * setAdView must be called before the posted size update runs.
 */
package com.zenreto.memoco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TreeMap;

public class TouchScreen extends View{

	public static final int MEMO_SIZE_DEFAULT = 3;
	public static final int PEN_SIZE_DEFAULT  = 6;
	
	private static final String BG_IMAGE_DEFAULT = "bg_plain1"; 
	
	private float posx = 0,posy = 0;
	/**
	 * Keys are page number minus one, while bgImageList and the records use the page number
	 * itself; getDrawList and addDrawList do the shift.
	 */
	private TreeMap<Integer,ArrayList> pageData = new TreeMap();
	/**
	 * Scratch reference to the current page's list, reassigned by penDraw and undo; it is not a
	 * separate store.
	 */
	private ArrayList<Path> drawList = new ArrayList();

	// each entry is "page,action,x,y" with action one of down / move / up
	private ArrayList<String> pageDataStr = new ArrayList();
	private ArrayList<String> purchasedPaperSet = new ArrayList(); 
	/**
	 * Page number to drawable resource name; getBgImage also writes to it during every draw.
	 */
	private TreeMap<Integer,String> bgImageList = new TreeMap();

	private Bitmap bmp ;
	private Bitmap fitBmp ;
	
	/**
	 * Set by onTouchEvent and read by onDraw, which drops the in-progress stroke while more than
	 * one finger is down.
	 */
	private int pointerCount = 1;  // for scroll mode

	private int page=1;
	private int maxpage=1;

	private boolean fit = false;

	/**
	 * Set by fitDraw on each fit-mode draw and used by getFitTouchPoint to map touches back, so it
	 * is zero until the first fit draw.
	 */
	private float scale = 0;
	private boolean fitTouch = false;
	
	private Boolean isBanner = true;  // for Responsive banner on/off
	/**
	 * Placeholders until updateVirtualSize multiplies the display size by virtualScale.
	 */
	private int VIRTUAL_WIDTH  = 1000;
	private int VIRTUAL_HEIGHT = 1000;

	private int DISPLAY_WIDTH  = 0 ;
	private int DISPLAY_HEIGHT = 0 ;

	private int virtualScale = 1;
	
	private Paint paint = null;
	private int paintStrokeWidth = PEN_SIZE_DEFAULT;
	private int paintColor = Color.BLACK;  //black

	/**
	 * Stroke in progress; it is not in pageData until the finger lifts, and it is null when no
	 * stroke is being drawn.
	 */
	private Path path = null;
	private int bgColor = Color.parseColor("#cccccc");  //gray
	private AdView adView ;

	/**
	 * Last touch position; scrollTouchEvent scrolls by the difference from it.
	 */
	private float mPreX = 0;
	private float mPreY = 0;

	/**
	 * Top-left corner, in virtual coordinates, of the display-sized frame drawn in fit mode.
	 */
	private int fitTouchX = 0;
	private int fitTouchY = 0;

	/**
	 * In dp; updateSizeChange converts it to pixels.
	 */
	private final static int BANNER_HEIGHT = 50;

	static final String TAG = "TouchScreen";
	private ImageButton moveUp;
	private ImageButton moveDown;
	private ImageButton moveRight;
	private ImageButton moveLeft;

	private TextView tvPage;

	/**
	 * Cast from the constructor context, so this view only works inside an Activity; it is used to
	 * find sibling views by id.
	 */
	private Activity _context ;
	
	public TouchScreen (Context c){
		super(c);
		init(c);
	}
	public TouchScreen (Context c, AttributeSet attributes){
		
		super(c, attributes);
		init(c);
	}
	public TouchScreen (Context c, AttributeSet attributes, int def){
		super(c, attributes, def);
		init(c);
	}
	/**
	 * All strokes share one Paint, so a new width also changes how existing strokes look on the
	 * next draw.
	 */
	public void setPensize(int penSize){
		this.paintStrokeWidth = penSize;
		initPaint();
	}
	/**
	 * The scroll position is not re-clamped here, so it can sit outside the new range until the
	 * next scroll.
	 */
	public void setVirtualScale(int virtualScale){
		this.virtualScale = virtualScale;
		updateVirtualSize();
	}
	public ArrayList<String> getPageDataStr(){
		return pageDataStr;
	}
	/**
	 * Replays every record into fresh Paths keyed by page. A "down" starts a new Path and an "up"
	 * closes it and stores it, so a stroke with no "up" is dropped. For example, "2,down,10,20",
	 * "2,move,15,25", "2,up,30,40" becomes one Path under key 1. pt starts as an empty Path so a
	 * "move" before any "down" still has a target.
	 */
	public void restorePageData(){
		Iterator<String> i = pageDataStr.iterator();
		pageData = new TreeMap<Integer, ArrayList>();
		drawList = new ArrayList<Path>();
		Path pt = new Path();
		while(i.hasNext()){	
			String[] d = i.next().split(",");
			int pg = Integer.parseInt(d[0]);
			String action = d[1];
			Float x = Float.parseFloat(d[2]);
			Float y = Float.parseFloat(d[3]);

			if(action.equals("down")){
				pt = new Path();
				pt.moveTo(x, y);
			}else if(action.equals("move")){
				pt.lineTo(x, y);
			}else if(action.equals("up")){
				pt.lineTo(x, y);
				addPath(pg, pt);
			}
		}
	}
	/**
	 * Produces "page,name" strings in ascending page order because the map is a TreeMap; the log
	 * output is for debugging only.
	 */
	public ArrayList<String> getBgImageListStr(){
		Log.d(TAG, "getBgImageListStr---");
		ArrayList <String> al = new ArrayList();
		Iterator<Integer> i = bgImageList.keySet().iterator();
		while(i.hasNext()){
			Integer page = i.next();
			al.add(page +","+bgImageList.get(page));
		}
		for(String s : al){
			Log.d(TAG, "data="+s);
		}
		Log.d(TAG, "---");
		return al;
	}
	/**
	 * Replaces the whole map, and entries without a comma are skipped. Entries are split on
	 * commas, so a name is cut at its first comma.
	 */
	public void restoreBgImageList(ArrayList<String> al){
		Log.d(TAG, "restore bgImageList");
		Iterator<String> i = al.iterator();
		bgImageList = new TreeMap();
		while(i.hasNext()){
			String data = i.next();
			Log.d(TAG, "data="+data);
			String[] d2 = data.split(",");
			if(d2.length > 1){
				int page = Integer.parseInt(d2[0]);
				String bgImage = d2[1];
				bgImageList.put(page, bgImage);
			}
		}
		Log.d(TAG, "-----");
	}
	/**
	 * Coordinates are virtual (scroll offset already added) and are written with Float's default
	 * string form.
	 */
	public void pageDataStrActionDown(int page, float x, float y){
		String data = page+",down,"+x+","+y;
		pageDataStr.add(data);
	}
	public void pageDataStrMove(int page, float x, float y){
		String data = page+",move,"+x+","+y;
		pageDataStr.add(data);
	}
	public void pageDataStrUp(int page, float x, float y){
		String data = page+",up,"+x+","+y;
		pageDataStr.add(data);
	}
	public TreeMap<Integer, ArrayList> getPageData(){
		return pageData;
	}
	public void setPageData(TreeMap<Integer,ArrayList> pageDataMap){
		this.pageData = pageDataMap;
	}
	public void setPageDataStr(ArrayList<String> pageDataStrs){
		this.pageDataStr = pageDataStrs;
	}
	/**
	 * Returns the stored list itself, so changes to it show up in pageData. A page with no entry
	 * gets a new list that is not stored, which is why addPath puts the list back.
	 */
	private ArrayList<Path> getDrawList(int pageNo){
		return (pageData.containsKey(pageNo-1)) ? pageData.get(pageNo-1) : new ArrayList<Path>();
	}
	private void addDrawList(int pageNo, ArrayList<Path> list){
		pageData.put(pageNo-1, list);
	}
	/**
	 * Records are removed only when the page already has a finished stroke. Records are the source
	 * of truth, so all Paths are then rebuilt from them.
	 */
	private void clearDrawList(int pageNo){		
		if(pageData.containsKey(pageNo-1)){
			this.removePageDataStrByPage(pageNo,false);			
		}
		this.restorePageData();
	}
	/**
	 * Removes the page's records, renumbers later pages down by one, and rebuilds the Paths to
	 * match.
	 */
	private void deleteDrawList(int pageNo){
		this.removePageDataStrByPage(pageNo,true);
		this.restorePageData();
	}
	/**
	 * Shifts later pages' backgrounds down one. For example, with maxpage 3 and pageNo 1, page 1
	 * takes page 2's name and page 2 takes page 3's, and page 3's entry stays. A missing source
	 * entry is copied as null, which getBgImage treats as the default. This must run before delete
	 * lowers maxpage.
	 */
	private void deleteBgImageList(int pageNo){
		if(bgImageList.containsKey(pageNo)){
			bgImageList.remove(pageNo);
		}
		if(pageNo < maxpage){
			for(int i=pageNo; i < maxpage; i++){
				String bg = bgImageList.get(i+1);
				bgImageList.put(i, bg);
			}
		}
	}
	/**
	 * Drops every record of pageNo. With ahead, records of later pages are also taken out,
	 * renumbered (for example "3,move,1,2" becomes "2,move,1,2") and appended at the end. Order
	 * within each page is kept, but their position relative to other pages' records changes. The
	 * two conditions never match the same record, so remove is not called twice.
	 */
	private void removePageDataStrByPage(int pageNo,boolean ahead){
		Iterator<String> i = pageDataStr.iterator();
		ArrayList tmp = new ArrayList();
		
		while(i.hasNext()){	
			String[] d = i.next().split(",");	
			int pg = Integer.parseInt(d[0]);	  			
			if(pg == pageNo){
				i.remove();
			}
			if(ahead == true && pg > pageNo){  //add for delete sheet
				i.remove();
				String pdata = Integer.toString( pg -1) + "," + d[1] +","+d[2] +","+d[3];
				tmp.add(pdata);
			}
		}	  			
		i = tmp.iterator();
		while(i.hasNext()){
			String data = i.next();
			pageDataStr.add(data);		
		}
	}

	/**
	 * Walks backwards and removes records of pageNo from its last "up" to the "down" before it,
	 * which removes exactly that page's last stroke. Records of other pages, and a stroke left
	 * without an "up" by a two-finger scroll, are skipped and left in place.
	 */
	private void removeLastActionPageDataStr(int pageNo){
		ListIterator<String> i = pageDataStr.listIterator(pageDataStr.size());
		boolean inStroke = false;
		while( i.hasPrevious() ){
			String[] d = i.previous().split(",");
			int pg = Integer.parseInt(d[0]);	  			
			String action = d[1];	  

			if(pg != pageNo)continue;
			if(action.equals("up"))inStroke = true;
			if(!inStroke)continue;

			i.remove();
			if(action.equals("down"))break;
		}
	}		 

	/**
	 * Putting the list back is needed for pages that had no entry yet; see getDrawList.
	 */
	private void addPath(int pageNo, Path path) {
		ArrayList<Path> dlist = getDrawList(pageNo);
		dlist.add(path);
		addDrawList(pageNo, dlist);
	}	

	public void setBitmap(Bitmap bitmap){
		bmp  = bitmap;
	}
	public Bitmap getBitmap(){
		return bmp;
	}

	/**
	 * Paint is built before anything else so drawing never sees a null paint. updateSheetPage
	 * looks up the page label again before each use.
	 */
	public void init(Context context){

		initPaint();

		_context = (Activity)context;   

		visibleScrollBar(true);
		//show sheet page number
		tvPage = (TextView)_context.findViewById(R.id.tv_page);
	}
	/**
	 * Both scroll bars are turned off whatever the argument is; scrolling still works through
	 * scrollTo.
	 */
	public void visibleScrollBar(boolean visible){
		setScrollbarFadingEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	public void initPaint(){
		paint = new Paint( );
		paint.setAntiAlias(true);   
		paint.setColor(paintColor); 
		paint.setStyle(Paint.Style.STROKE); 
		paint.setStrokeWidth(paintStrokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);		
		// Layout params set while a layout runs are dropped, so the change waits for it to end.
		post(new Runnable(){
			public void run(){
				updateSizeChange();
			}
		});
	}

	/**
	 * Shrinks the view's height by the banner's pixel height. For example, at density 2.0 the
	 * height is 50 * 2 + 0.5 = 100.5, truncated to 100 px. Tablets reserve no space even though
	 * the banner is made visible. adView is used in both branches, so it must already be set. The
	 * size comes from setDisplaySize, not from the view's measured size.
	 */
	public void updateSizeChange(){
		int ad_height =0;
		Log.d(TAG,"isBanner="+isBanner);
		if(isBanner){
			Log.d(TAG,"add banner");

			// convert dp to px
			final float scale = getResources().getDisplayMetrics().density;
			ad_height = (int) (BANNER_HEIGHT * scale + 0.5f);
			if(((MainActivity)_context).isTablet()){
				ad_height = 0;
			}
			adView.setVisibility(View.VISIBLE);   // show banner
		}else{
			adView.setVisibility(View.GONE);   // hide banner
		}
		this.setLayoutParams(new LinearLayout.LayoutParams(DISPLAY_WIDTH,DISPLAY_HEIGHT - ad_height ));
		updateVirtualSize();
	}
	public void setIsBanner(boolean banner){
		this.isBanner = banner;
	}
	public boolean isBanner(){
		return this.isBanner;
	}
	public void setDisplaySize(int w,int h){
		this.DISPLAY_WIDTH = w;
		this.DISPLAY_HEIGHT = h;
	}
	/**
	 * For example, a 720x1280 display with virtualScale 2 gives a 1440x2560 virtual canvas.
	 */
	public void updateVirtualSize(){
		VIRTUAL_HEIGHT = DISPLAY_HEIGHT * virtualScale;
		VIRTUAL_WIDTH  = DISPLAY_WIDTH * virtualScale;
	}
	/**
	 * Scroll ranges report the virtual canvas so the framework's scroll math covers the whole
	 * drawing area.
	 */
	@Override  
	protected int computeVerticalScrollRange() {  
		return VIRTUAL_HEIGHT;  
	}  
	@Override	
	protected int computeHorizontalScrollRange() {  				
		return VIRTUAL_WIDTH;
	}

	/**
	 * When a second finger is down, the unfinished stroke is discarded; it has "down"/"move"
	 * records but no "up", so restorePageData skips it too.
	 */
	@Override
	public void onDraw(Canvas canvas){		
		if(fit){
			fitDraw(canvas);
		}else{
			bgDraw(canvas);
			penDraw(canvas);
			if(pointerCount > 1 && fit == false) {
				path = null;
			}
		}
		super.onDraw(canvas);


	}
	/**
	 * Picks the largest scale that fits the whole virtual canvas. For example, with a 720x1280
	 * display and a 1440x2560 canvas, 720/1440 = 0.5 and 2560 * 0.5 = 1280 is not over 1280, so
	 * 0.5 stays.
	 */
	private void fitDraw(Canvas canvas) {

		scale = (float)DISPLAY_WIDTH / (float)VIRTUAL_WIDTH;

		if((VIRTUAL_HEIGHT * scale) > DISPLAY_HEIGHT){
			scale = (float)DISPLAY_HEIGHT / (float)VIRTUAL_HEIGHT;
		}
		canvas.scale(scale,scale);
		
		bgDraw(canvas);
		penDraw(canvas);

		// The frame is in virtual coordinates because the canvas is already scaled. It marks the
		// display-sized region that leaving fit mode will show, drawn as a wide black line with a
		// thin white line on top.
		if(fitTouch){
			// make a frame
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.parseColor("#000000"));			
			p.setStrokeWidth(6);
			canvas.drawRect(fitTouchX, fitTouchY, fitTouchX + DISPLAY_WIDTH,fitTouchY + DISPLAY_HEIGHT, p);
			p.setColor(Color.parseColor("#FFFFFF"));			
			p.setStrokeWidth(3);
			canvas.drawRect(fitTouchX, fitTouchY, fitTouchX + DISPLAY_WIDTH,fitTouchY + DISPLAY_HEIGHT, p);
		}
	}
	
	/**
	 * Paths hold virtual coordinates and the view is scrolled, so no translation is needed here.
	 * The in-progress path is drawn last, on top.
	 */
	private void penDraw(Canvas canvas) {
		
		drawList = getDrawList(page);

		int size = drawList.size();
		for(int i=0; i < size; i++){

			Path pt = drawList.get(i);
			canvas.drawPath(pt,paint);

		}
		if(path != null){
			canvas.drawPath(path,paint);
		}
	}
	/**
	 * The resource is looked up by name and decoded on every draw, then tiled in both directions.
	 * If no resource has that name (id 0), only the gray fill shows.
	 */
	private void bgDraw(Canvas canvas) {
		canvas.drawColor(bgColor);   //back ground color

		int bgImageID =_context.getResources().getIdentifier(getBgImage(),"drawable", _context.getPackageName());
		if(bgImageID  != 0){
			Shader shader = new BitmapShader(BitmapFactory.decodeResource(getResources(), bgImageID),Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
			Paint paint = new Paint();
			paint.setShader(shader);
			canvas.drawPaint(paint);
		}
	}
	/**
	 * Falls back from this page to the previous page to the default. The result is stored, so a
	 * new page keeps the background it inherited: with no entry for page 3 and "x" for page 2,
	 * page 3 gets "x" for good. Only one page back is checked.
	 */
	public String getBgImage(){	
		String bgImage = "";
		if(bgImageList.containsKey(page) ){
			bgImage = bgImageList.get(page);	
		}else if(bgImageList.containsKey(page-1)){
			bgImage = bgImageList.get(page-1); // same as previous sheet
		}else{
			bgImage = BG_IMAGE_DEFAULT;
		}
		if(bgImage == null || bgImage.equals("") ){
			bgImage = BG_IMAGE_DEFAULT;
		}
		bgImageList.put(page, bgImage);
		return bgImage;
	}
	public void setBgImage(String bgImage){
		bgImageList.put(page,bgImage);		
	}
	private void scrollDraw(Canvas canvas) {
		path = null;
	}

	public int getMaxPage(){
		return maxpage;
	}
	public void setMaxPage(int max){
		this.maxpage = max;
	}
	public int getPage(){
		return page;
	}
	public void setPage(int pageNo){
		this.page = pageNo;
	}

	public void setFit(boolean on){
		this.fit = on;

	}
	public boolean getFit(){
		return this.fit;
	}
	
	/**
	 * Fit mode takes every touch, whatever the number of fingers; otherwise the finger count picks
	 * scrolling or drawing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		pointerCount = e.getPointerCount();
		if(fit){   //fit mode
			return fitTouchEvent(e);
		}else if(pointerCount > 1 ){
			return scrollTouchEvent(e);
		}else{
		  return penTouchEvent(e);
		}
	}

	/**
	 * A gesture's first down has one pointer and goes to penTouchEvent, which also sets
	 * mPreX/mPreY, so the first scroll move measures from that point. getX reads the first pointer
	 * only.
	 */
	private boolean scrollTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mPreX = event.getX();
                mPreY = event.getY();
                break;
            } 

            case MotionEvent.ACTION_MOVE: {                	
                float x = event.getX();
                float y = event.getY();
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                             
                // Content moves with the finger, so the scroll changes by the negative of the
                // finger's movement. For example, scrollX 100, mPreX 300 and x 340 give 60.
                scrollX +=  mPreX - x;
                scrollY +=  mPreY - y;    
	
              //check range x
                if(scrollX < 0){
                	scrollX = 0;
                }else if(scrollX > VIRTUAL_WIDTH - getWidth()){
                	scrollX = VIRTUAL_WIDTH - getWidth();
                } 
                //check range y
                if(scrollY < 0){
                	scrollY = 0;
                }else if(scrollY > VIRTUAL_HEIGHT - getHeight()){
                	scrollY = VIRTUAL_HEIGHT - getHeight();
                } 
                scrollTo(scrollX, scrollY);
                mPreX = x;
                mPreY = y;                
                break;
            } 
       } 

       return true;
    }

	/**
	 * Undoes the fit scale and centers a display-sized window on the touch, then clamps it inside
	 * the canvas. For example, with scale 0.5 and a 720x1280 display, a touch x of 500 gives 1000
	 * - 360 = 640, under the 1440 - 720 = 720 limit. The lower clamp runs last, so a canvas
	 * smaller than the display gives 0.
	 */
	private int[] getFitTouchPoint(float x,float y){
		float fit_div = 1 / scale;
		int fitTouchX = Math.round(x * fit_div) - DISPLAY_WIDTH / 2; 
		int fitTouchY = Math.round(y * fit_div) - DISPLAY_HEIGHT / 2 ;

		if(fitTouchX > VIRTUAL_WIDTH - DISPLAY_WIDTH)fitTouchX = VIRTUAL_WIDTH - DISPLAY_WIDTH; 
		if(fitTouchY > VIRTUAL_HEIGHT - DISPLAY_HEIGHT)fitTouchY = VIRTUAL_HEIGHT - DISPLAY_HEIGHT; 
		if(fitTouchX < 0)fitTouchX = 0;
		if(fitTouchY < 0)fitTouchY = 0;
		
		int ret[] = {fitTouchX,fitTouchY};
		return ret;	
	}
	/**
	 * Down and move only update the frame; up leaves fit mode, then scrolls to the chosen corner.
	 * The scroll must come after fit(), which does not scroll when leaving.
	 */
	private boolean fitTouchEvent(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {

			fitTouch = true;
			int fitTouchPoint[] = getFitTouchPoint(event.getX(), event.getY()); 

			fitTouchX = fitTouchPoint[0];
			fitTouchY = fitTouchPoint[1];
			invalidate();

			break;
		} 

		case MotionEvent.ACTION_MOVE: {
			fitTouch = true;	
			int fitTouchPoint[] = getFitTouchPoint(event.getX(), event.getY()); 
			fitTouchX = fitTouchPoint[0];
			fitTouchY = fitTouchPoint[1];
			invalidate();

			break;
		}	
		case MotionEvent.ACTION_UP: {
			int fitTouchPoint[] = getFitTouchPoint(event.getX(), event.getY()); 

			int x = fitTouchPoint[0];
			int y = fitTouchPoint[1];
			fit();
			scrollTo(x, y);
			fitTouch = false;
			break;
		} 
		}
		return true;
	}
	/**
	 * The action is compared without ACTION_MASK, so only the plain down, move and up codes match
	 * here.
	 */
	private boolean penTouchEvent(MotionEvent e) {

		float sx = getScrollX();	
		float sy = getScrollY();	

		switch(e.getAction()){

		case MotionEvent.ACTION_DOWN:	
			path = new Path();	
			mPreX = e.getX();
			mPreY = e.getY();
			// The scroll offset is added so strokes are stored in virtual-canvas coordinates.
			posx = e.getX() + sx ;
			posy = e.getY() + sy ;
			path.moveTo(posx, posy);


			pageDataStrActionDown(page, posx, posy);

			break;


		case MotionEvent.ACTION_MOVE:

			float mx = e.getX() + sx ;
			float my = e.getY() + sy ;			
			posx = mx;
			posy = my;

			// After a multi-touch has nulled path, moves record nothing until the next down.
			if(path != null){	
				path.lineTo(posx, posy);


				pageDataStrMove(page, posx, posy);

				invalidate();
			}

			break;

		case MotionEvent.ACTION_UP:
			if(path != null){	
				path.lineTo(e.getX()+sx, e.getY()+sy);

				// The record and the Path are added together so pageDataStr and pageData stay in
				// step.
				pageDataStrUp(page, e.getX()+sx, e.getY()+sy);

				addPath(page,path);

				invalidate();
			}
			break;
		}
		return true;
	}
	/**
	 * Records and backgrounds are shifted first, then the page number is fixed. For example, with
	 * page 3 of 3, the current page becomes 2 and maxpage 2. With a single page, only that page's
	 * strokes are cleared and the background is kept.
	 */
	public boolean delete(){
		deleteDrawList(page);
		deleteBgImageList(page);
		if(maxpage == page && page > 1){
			page--;
		}
		if(maxpage > 1){
			maxpage--;
			initPage(page);
		}else{
			clear(); 
		}
		return true;
	}  
	/**
	 * Moves each later page's file name down one number in ascending order, so page+1 goes into
	 * the deleted page's slot first. getFileName stamps each name with the current time.
	 */
	public void renameByDelete(int page){
		int maxpage = getMaxPage();

		if(page < maxpage){

			for(int i=page+1 ; i <= maxpage ; i++ ){
				File f1 = new File(getFileName(i));				
				File f2 = new File(getFileName(i-1));
				f1.renameTo(f2);
			}			
		}
	}

	/**
	 * Moving past maxpage extends the page count, which is how next() adds pages.
	 */
	public boolean initPage(int pageNo){
		page = pageNo;
		path = null;
		//add maxpage
		if(page > maxpage){
			maxpage = page;
		}
		updateSheetPage(page ,maxpage);
		invalidate();
		return true;
	}
	/**
	 * Draws the page from its records as line segments, not from pageData, so the image matches
	 * what is recorded. The bitmap is full virtual size, and the background comes from the current
	 * page rather than pageNo.
	 */
	public Bitmap createBitmap(int pageNo){
		Bitmap bmp = Bitmap.createBitmap(VIRTUAL_WIDTH, VIRTUAL_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(bmp);			

		bgDraw(bmpCanvas);     //draw back ground image 

		Iterator<String> i = pageDataStr.iterator();
		Float startx = null,starty = null;
		while(i.hasNext()){	
			String[] d = i.next().split(",");	
			int pg = Integer.parseInt(d[0]);	  			
			String action = d[1];	  			
			Float x = Float.parseFloat(d[2]);
			Float y = Float.parseFloat(d[3]);

			if(pageNo != pg)continue;

			if(action.equals("down")){
				startx = x;
				starty = y;
			}else if(action.equals("move")){
				bmpCanvas.drawLine(startx,  starty, x, y,paint);
				startx = x;
				starty = y;

			}else if(action.equals("up")){
				bmpCanvas.drawLine(startx,  starty, x, y,paint);
			}			
		}
		return bmp;
	}
	/**
	 * Rebuilding from records drops any unfinished stroke before the mode changes. Entering fit
	 * mode scrolls to the origin because fitDraw draws the whole canvas from (0,0).
	 */
	public void fit(){
		path = null;

		this.restorePageData();

		if(fit){
			this.visibleScrollBar(false);
			this.enableMoveButton(true);
			fit= false;
			changeFitButton(false);
		}else{
			this.visibleScrollBar(true);
			this.enableMoveButton(false);
			fit = true;
			changeFitButton(true);
			this.scrollTo(0,0);
		}
		invalidate();
	}

	/**
	 * Buttons are looked up on every call, so the field values only reflect the last call.
	 */
	public void enableMoveButton(boolean enabled){
		moveUp = (ImageButton)_context.findViewById(R.id.btn_move_up);
		moveDown = (ImageButton)_context.findViewById(R.id.btn_move_down);
		moveRight = (ImageButton)_context.findViewById(R.id.btn_move_right);
		moveLeft = (ImageButton)_context.findViewById(R.id.btn_move_left);

		moveUp.setEnabled(enabled);
		moveDown.setEnabled(enabled);
		moveLeft.setEnabled(enabled);
		moveRight.setEnabled(enabled);
	}
	public void changeFitButton(boolean on){
		ImageButton btnFit = (ImageButton)_context.findViewById(R.id.btn_fit);
		if(on){
			btnFit.setImageResource(R.drawable.btn_fiton);
		}else{
			btnFit.setImageResource(R.drawable.btn_fit);
		}
	}

	/**
	 * Saves only the current page, at JPEG quality 100, and reports the result by toast. Returns
	 * false when storage is not mounted or writing fails.
	 */
	public boolean save() {		
		
		boolean saved = false;
		if(sdcardWriteReady() == false){
			Toast.makeText(_context, "It does not recognize an SD card." , Toast.LENGTH_SHORT).show();															
		}else{
			
			String attachName = getFileName(page);
			try {
				Bitmap bmp = createBitmap(page);   //create line sheet
				FileOutputStream out = new FileOutputStream(attachName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				Toast.makeText(_context, "Saved to "+attachName , Toast.LENGTH_SHORT).show();	
				
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(_context, "It was not possible to save an error occurs." , Toast.LENGTH_SHORT).show();															
			}
		}
		return saved;
	}
	public String getDirectory(){

		return Environment.getExternalStorageDirectory().getPath() + "/" + _context.getPackageName() +"/" ;
	}
	/**
	 * mkdir creates only the last directory level, and a SecurityException is ignored. Names look
	 * like "<page>-<yyyy-MM-dd-HH-mm-ss>.jpg", so saving the same page twice in one second uses
	 * the same name.
	 */
	public String getFileName(int page){
		
		File file = new File(getDirectory());
		try{
			if( !file.exists() ){
				file.mkdir();
			}				    	
		}catch(SecurityException e){ 
		}  
		Date d = new Date();			
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String attachName = file.getAbsolutePath()+"/";
		return attachName + page + "-" + df.format(d) + ".jpg";
		
	}
	private boolean sdcardWriteReady(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public void clear(){
 		path = null;
		clearDrawList(page);
		invalidate();
	}
	/**
	 * Removes the last finished Path and that stroke's records, keeping both stores in step.
	 * Storing the list back also gives a page with no strokes an empty entry.
	 */
	public void undo(){

		drawList = getDrawList(page);
		path = null;
		if(drawList.size() > 0){
			drawList.remove(drawList.size() - 1);

			removeLastActionPageDataStr(page);

		}
		addDrawList(page, drawList);

		invalidate();	
	}

	/**
	 * The label shows "page/max", for example "2/5".
	 */
	public void updateSheetPage(int page,int maxpage){
		tvPage = (TextView)_context.findViewById(R.id.tv_page);
		String sheetPageStr = page+"/"+maxpage;
		tvPage.setText(sheetPageStr);  //page/max
	}

	/**
	 * There is no upper bound: moving past the last page creates a new one through initPage.
	 */
	public void next() {
		page++;
		this.initPage(page);			
	}
	public void prev(){
		if(page == 1){	/*do nothing*/ }
		else{
			page--;
			this.initPage(page);		
		}		
	}
	/**
	 * Steps half a display width. For example, x 600 on a 720-wide display and a 1440-wide canvas
	 * gives 960, clamped to 720.
	 */
	public void moveRight(){
		int x = getScrollX();
		int y = getScrollY();

		int moveX = x + DISPLAY_WIDTH / 2;
		int moveY = y;

		if(moveX > VIRTUAL_WIDTH - DISPLAY_WIDTH)moveX = VIRTUAL_WIDTH - DISPLAY_WIDTH; 
		scrollTo(moveX, moveY);

	}
	public void moveLeft(){
		int x = getScrollX();
		int y = getScrollY();

		int moveX = x - DISPLAY_WIDTH / 2;
		int moveY = y;

		if(moveX < 0)moveX = 0;
		scrollTo(moveX, moveY);

	}
	public void moveDown(){
		int x = getScrollX();
		int y = getScrollY();

		int moveX = x ;
		int moveY = y + DISPLAY_HEIGHT / 2 ;

		if(moveY > VIRTUAL_HEIGHT - DISPLAY_HEIGHT)moveY = VIRTUAL_HEIGHT - DISPLAY_HEIGHT; 
		scrollTo(moveX, moveY);

	}
	public void moveUp(){
		int x = getScrollX();
		int y = getScrollY();

		int moveX = x ;
		int moveY = y - DISPLAY_HEIGHT / 2 ;
		if(moveY < 0)moveY = 0;

		scrollTo(moveX, moveY);
	}
	public void setMenu(Menu menu){
	}

	public void setAdView(AdView adView){
		this.adView = adView;
	}
	
	public void setPurchasedPaperSet(ArrayList<String> paperSet){
		this.purchasedPaperSet = paperSet;
	}
	public ArrayList<String> getPurchasedPaperSet(){
		return this.purchasedPaperSet;
	}
	public void showWait(boolean show){
		((MainActivity)_context).showWait(show);
	}
	public TreeMap<Integer, String> getBgImageList() {
		return bgImageList;
	}
	public void setBgImageList(TreeMap<Integer, String> bgImageList) {
		this.bgImageList = bgImageList;
	}

}
