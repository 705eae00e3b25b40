/*
 * A notebook page view that keeps one fixed 1000 by 1000 bitmap, draws one-finger strokes onto it
 * and scrolls it with two or more fingers. Each page is a numbered PNG file in a package-named
 * folder on external storage. The current page, page count and an unsaved-change flag are kept as
 * strings in the "application" SharedPreferences. next and prev save the current page before
 * reading the target page. read either loads the target's file or clears the bitmap, and a
 * one-step undo copy is taken at each pen-down.
 */
package com.zenreto.memoco;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CopyOfTouchScreen extends View {

    private Activity _context;			// Context
    /**
     * The live page bitmap; read and undoCanvas replace it, so bmpCanvas must be re-pointed with
     * setBitmap after every swap.
     */
    private Bitmap bmp;					// Bitmap
    private Canvas bmpCanvas;			// Canvas
    private MenuItem clearMenuItem;		// 消すメニュー
    private MenuItem deleteMenuItem;
    private MenuItem undoMenuItem;
    private TextView tvPage;

    /**
     * Last stroke point in bitmap coordinates, which are the touch position plus the current
     * scroll offset.
     */
    private float posx = 0f, posy = 0f;	// 座標

    // マルチタップ
    private int pointerCount = 1;	//タッチのされた数(0:無し,1:シングル,2以上:マルチ)
    private int BOX_SIZE = 100;
    /**
     * Size of the page bitmap; initCanvas creates it at this size and the scroll range and
     * clamping use it too.
     */
    private int REAL_WIDTH = 1000;
    private int REAL_HEIGHT = 1000;

    // ペイント
    private Paint paint = null;
    private int paintStrokeWidth = 6;			// ペイントの幅
    private int paintColor = Color.BLACK;		// ペイントの色
    /**
     * Fill colour that clear paints over the whole page.
     */
    private int bgColor = Color.argb(255, 220, 200, 172);

    // アンドゥ
    private int undomax = 1;
    /**
     * Holds at most undomax bitmap copies, so with undomax 1 only one step can be undone.
     */
    private ArrayList<Bitmap> undo_list = new ArrayList<Bitmap>(undomax);

    // テストモード
    private boolean testMode = false;

    /**
     * Last finger position in view coordinates; scrollTouchEvent turns its difference from the new
     * position into the scroll delta.
     */
    private float mPreX = 0f;
    private float mPreY = 0f;
    private boolean penDown = false;	// a one-finger stroke is being drawn


    // コンストラクタ（オーバーロード）
    public CopyOfTouchScreen(Context context) {
        super(context);
        init(context);
    }
    public CopyOfTouchScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public CopyOfTouchScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // ビットマップのセット・取得
    public void setBitmap(Bitmap b){bmp=b;}
    public Bitmap getBitmap(){return bmp;}

    // 初期化
    public void init(Context c) {
        initPaint();
        // The context must be an Activity, since the cast fails for any other Context.
        this._context = (Activity)c;
        setScrollbarFadingEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        // This can be null while the layout is not yet set; updateSheetPage looks the view up
        // again before use.
        this.tvPage = (TextView)_context.findViewById(R.id.tv_page);
    }

    public void initPaint(){
        // ペイント
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paintStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    // 表示領域が変化するとき（本部ﾚｲｱｳﾄに変化時も含む）
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("memoco","width="+w+",height="+h);

        // The bitmap is created only on the first size change, and the stored current page is then
        // loaded into it, or a blank page is shown if no file exists.
        initCanvas();
        Log.d("memoco","isTouch="+isTouch());
        read(getPage());
    }

    // 尺の範囲を計算（縦）
    @Override
    protected int computeVerticalScrollRange() { return REAL_HEIGHT;}

    // 尺の範囲を計算（横）
    @Override
    protected int computeHorizontalScrollRange()  { return REAL_WIDTH; }

    // 描画
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The mode comes from the last touch event; penDraw draws the whole bitmap, while
        // scrollDraw draws only the rectangle the scrolled view shows.
        if(pointerCount > 1){
            scrollDraw(canvas);
        }else{
            penDraw(canvas);
        }
    }

    private void penDraw(Canvas canvas) {
        canvas.drawBitmap(bmp, 0, 0, null);
    }

    private void scrollDraw(Canvas canvas) {
        int x = getScrollX();
        int y = getScrollY();
        // With scroll (100, 50) on a 720 by 1200 view, source and destination are both (100, 50,
        // 820, 1250), so the visible part maps onto itself.
        Rect rect = new Rect(x, y, getWidth() + x, getHeight() + y);
        canvas.drawBitmap(bmp, rect, rect, null);
    }

    // 設定
    ////////////////////////////////////////
    public void setTestMode(boolean b){testMode = b;}
    public boolean getTestMode(){return testMode;}

    /**
     * Values are stored as strings; on first run the defaults give page 1 of 1.
     */
    public int getMaxPage(){ return Integer.parseInt(getPrefData("maxpage","1")); }
    public void setMaxPage(int p){ setPrefData("maxpage",String.valueOf(p)); }

    public int getPage(){ return Integer.parseInt(getPrefData("page","1")); }
    public void setPage(int p){ setPrefData("page",String.valueOf(p)); }

    /**
     * Acts as an unsaved-change flag: pen-down and clear set it, and a successful save resets it.
     */
    public boolean isTouch(){
        return Boolean.parseBoolean(getPrefData("isTouch","false"));
    }
    public void setIsTouch(boolean b){ setPrefData("isTouch",String.valueOf(b)); }

    private String getPrefData(String key,String def){
        SharedPreferences sp = _context.getSharedPreferences("application", Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    private void setPrefData(String key, String data){
        SharedPreferences sp = _context.getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, data);
        // commit writes synchronously, so the next getPrefData call sees the new value.
        editor.commit();// 保存

    }

    /**
     * タッチ時の処理
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pointer count is re-read on every event; test mode forces the scroll path even for one
        // finger.
        pointerCount = e.getPointerCount();
        Log.d("memoco","pointerCount="+pointerCount);

        if(testMode){
            pointerCount = 2;
        }

        return (pointerCount > 1)?scrollTouchEvent(e):penTouchEvent(e);
    }

    private boolean scrollTouchEvent(MotionEvent event){
        // Once several fingers are down, later one-finger moves draw nothing until a fresh
        // pen-down.
        penDown = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPreX = event.getX();
                mPreY = event.getY();
                awakenScrollBars();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                // Moving the finger left from x 300 to 280 adds 20 to scrollX; the float result is
                // truncated to int.
                scrollX += mPreX - x;
                scrollY += mPreY - y;
                // Keeps the view inside the fixed bitmap. With a 720 px wide view and REAL_WIDTH
                // 1000, scrollX stays within 0..280; a view wider than the bitmap stays at 0.
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > REAL_WIDTH - getWidth()) {
                    scrollX = Math.max(0, REAL_WIDTH - getWidth());
                }
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY > REAL_HEIGHT - getHeight()) {
                    scrollY = Math.max(0, REAL_HEIGHT - getHeight());
                }
                scrollTo(scrollX, scrollY);
                mPreX = x;
                mPreY = y;
                awakenScrollBars();
                break;
        }
        return true;
    }

    private boolean penTouchEvent(MotionEvent e) {
        float sx = getScrollX();
        float sy = getScrollY();

        // Only DOWN and MOVE are handled; UP needs nothing because each MOVE has already drawn its
        // segment.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setIsTouch(true);
                penDown = true;
                // These are recorded here as well, because the first finger's DOWN arrives with
                // one pointer and a later multi-finger MOVE starts its delta from this point.
                mPreX = e.getX();
                mPreY = e.getY();
                // Undo用のキャンバスを追加
                backupCanvas();
                posx = e.getX() + sx;
                posy = e.getY() + sy;
                break;

            case MotionEvent.ACTION_MOVE:
                // A finger left over from a two-finger scroll draws nothing.
                if(!penDown) break;
                float mx = e.getX() + sx;
                float my = e.getY() + sy;
                // Draws the segment from the previous point to the current one; the round caps and
                // joins set in initPaint hide the seams between segments.
                bmpCanvas.drawLine(posx, posy, mx, my, paint);
                posx = mx; posy = my;
                invalidate(); // 再描画
                break;
        }
        Log.d("memoco","pen touch isTouch="+isTouch());
        return true;
    }

    public boolean delete(){
        boolean result = true;
        int page = getPage();
        int maxpage = getMaxPage();

        if( ! sdcardWriteReady() ){
            Toast.makeText(_context, "SDカードが認識されません。", Toast.LENGTH_SHORT).show();
            result = false;
            return result;
        }

        String attachName = getFileName( page );
        File file = new File( attachName );
        // After the file is removed, every later page file moves down one number so the numbering
        // stays contiguous.
        if( file.exists() ){	// ファイルがあるとき
            file.delete(); 					// ファイルを消す
            renameByDelete(page);				// rename
        }

        // ページ移動のチェック
        if(maxpage == page && page > 1){ setPage(page - 1); }

        // With pages 1 to 3, deleting page 3 gives page 2 of 2 and reads 2.png.
        if(maxpage > 1){							// 削除後は前の画面それかクリアしか無いね
            setMaxPage(getMaxPage()-1);	// 最大ページを1つ減らす
            read(getPage());
        }else{
            // A single page is cleared instead of removed, leaving page 1 blank and marked as
            // changed.
            clear();	// 画面が真っ白で動作状態を戻す
        }

        return result;
    }

    /**
     * This must run before the page count is lowered, because its loop range comes from
     * getMaxPage; page 2 of 4 renames 3.png to 2.png, then 4.png to 3.png.
     */
    public void renameByDelete(int page){
        // 削除の場合は、複数のファイルをrenameする
        // rename対象の最大値
        int maxpage = getMaxPage();

        if( page < maxpage ){	//最終ではないとき
            for( int i = (page+1) ; i <= maxpage; i++ ){
                File f1 = new File( getFileName(i) );
                File f2 = new File( getFileName(i-1) );
                f1.renameTo(f2);
            }
        }
    }

    public boolean read(int page){
        boolean result = true;

        if( ! sdcardWriteReady() ){
            Toast.makeText(_context, "SDカードが認識されません。", Toast.LENGTH_SHORT).show();
            result = false;
            return result;
        }

        int maxpage;
        String attachName = getFileName( page );
        File file = new File( attachName );

        if( file.exists() ){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // The old bitmap must exist here; initCanvas or clear guarantees that before any read.
            bmp.recycle();
            bmp = BitmapFactory.decodeFile(attachName, options);

            // ミュータブル（書き換え可能）なBitmapを取得
            Bitmap mutableBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
            bmp.recycle();
            bmp = mutableBmp;

            // Canvasをセット
            bmpCanvas.setBitmap(bmp);
            // The undo copy belongs to the page that was shown before.
            undo_list.clear();
            if(undoMenuItem != null) undoMenuItem.setEnabled(false);

            invalidate();
        }else{
            clear();	// クリアもここで
        }

        // 最大ページ数を更新
        maxpage = getMaxPage();
        // The count shown is the larger of the stored count and the requested page, but it is not
        // stored here; next stores it.
        if( page > maxpage) maxpage = page;
        Log.d("memoco","page="+page+",maxpage"+maxpage+",getMaxPagge="+getMaxPage());
        updateSheetPage(page, maxpage);

        return result;
    }


    /**
     * 別のページを開くときに呼び出される
     */
    public boolean save(int page){
        boolean result = true;

        // 前のページの保存
        // The changed flag is cleared only once the file is written, so a failed save is retried.
        if(!isTouch()){
            return result;
        }

        if( ! sdcardWriteReady() ){	// SDカードの準備ﾁｪｯｸ
            Toast.makeText(_context, "SDカードが認識されません。", Toast.LENGTH_SHORT).show();
            result = false;
            return result;
        }

        String attachName = getFileName( page );
        // fileに保存
        try{
            FileOutputStream out = new FileOutputStream(attachName);
            Log.d("memoco","compress:start");
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d("memoco","compress:end");
            out.flush();
            out.close();
            // The flag is reset only after a successful write.
            setIsTouch(false);
            Log.d("memoco", "save:"+attachName);
        }catch(Exception e){
            Toast.makeText(_context, "エラーが発生して保存できませんでした。", Toast.LENGTH_SHORT).show();
            result = false;
            return result;
        }

        return result;
    }

    /**
     * 保存ディレクトリ
     **/
    public String getDirectory(){
        return Environment.getExternalStorageDirectory().getPath()+"/"
                +_context.getPackageName()+"/";
    }

    /**
     * ファイル名の作成
     */
    public String getFileName(int page){
        // 保存ディレクトリ
        File file = new File(getDirectory());
        // Creates the directory as a side effect, so read, save and delete all get an existing
        // folder; page 3 maps to ".../3.png".
        try{
            if( ! file.exists() ){
                file.mkdir();
            }
        }catch (SecurityException e) {}

        String attachName = file.getAbsolutePath()+"/";
        attachName += page + ".png";
        return attachName;
    }

    /**
     * sdカードのチェック
     */
    private boolean sdcardWriteReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void initCanvas(){
        // Only the first call allocates, so later calls keep the current drawing and the bitmap
        // size never follows the view size.
        if(bmp == null){
            bmp = Bitmap.createBitmap(REAL_WIDTH, REAL_HEIGHT, Bitmap.Config.ARGB_8888);
            bmpCanvas = new Canvas(bmp);
        }
    }

    /**
     * キャンバスクリア処理
     */
    public void clear() {
        // Marks the page as changed so that a blank page is written to a file when the user leaves
        // it.
        setIsTouch(true);
        initCanvas();
        bmpCanvas.drawColor(bgColor);

        undo_list.clear();
        if(undoMenuItem != null) undoMenuItem.setEnabled(false);

        invalidate(); // 再描画
    }

    /**
     * アンドゥ処理（呼び出し）
     */
    public void undo() {
        Log.d("memoco","clear");
        undoCanvas();
        invalidate(); // 再描画
    }

    /**
     * ページ設定
     */
    public void updateSheetPage(int page, int maxpage) {
        tvPage = (TextView)_context.findViewById(R.id.tv_page);
        String sheetPageStr = page+"/"+maxpage;
        tvPage.setText(sheetPageStr);
    }

    /**
     * 次ページ処理
     */
    public void next(){
        Log.d("memoco", "push next");
        if(save(getPage())){
            Log.d("memoco", "save ok.read...");
            // The page number advances only when the next page loads; a missing file gives a blank
            // page, so 3 of 3 becomes 4 of 4.
            if(read(getPage()+1)){
                Log.d("memoco", "read ok");
                setPage(getPage()+1);
                if(getMaxPage() < getPage()) setMaxPage(getPage());
            }
        }
    }

    /**
     * 前ページ処理
     */
    public void prev(){
        // Page 1 has no previous page, so nothing is saved or read.
        if(getPage() == 1){
            // 処理なし
            Log.d("memoco","cannot show previous page");
        }else{
            if(save(getPage())){
                if(read(getPage()-1)){
                    setPage(getPage()-1);
                }
            }
        }
    }

    /**
     * 1つ前の状態の保存
     */
    public void backupCanvas(){
        Log.d("memoco","backup canvas");
        // When the list is full the oldest copy is recycled to free its pixels before the new copy
        // is added.
        if(undo_list.size() == undomax){
            Log.d("memoco","remove undo_list");

            Bitmap b = undo_list.get(0);
            b.recycle();
            undo_list.remove(0);
        }

        Bitmap cpbmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        undo_list.add(cpbmp);

        if(undoMenuItem != null) undoMenuItem.setEnabled(true);
    }

    /**
     * 1つ前の状態の復帰
     */
    public void undoCanvas(){
        Log.d("memoco","undo canvas");

        // キャンバスをアンドゥ
        if(undo_list.size() > 0){
            // The stored copy itself becomes the live bitmap, which is why the canvas is
            // re-pointed to it.
            bmp = undo_list.get(undo_list.size()-1);
            undo_list.remove(undo_list.size()-1);
            bmpCanvas.setBitmap(bmp);
        }else{
            Log.d("memoco","cannot undo");
        }

        // ボタンの活性・非活性化処理
        if(undoMenuItem != null){
            if(undo_list.size() == 0){
                undoMenuItem.setEnabled(false);
            }else{
                undoMenuItem.setEnabled(true);
            }
        }
    }

    /**
     * Until this runs the menu items are null, and the null checks elsewhere skip enabling or
     * disabling undo.
     */
    public void setMenu(Menu m){
        clearMenuItem = m.findItem(R.id.item_clear);
        undoMenuItem = m.findItem(R.id.item_undo);
        deleteMenuItem = m.findItem(R.id.item_delete);
    }

}
