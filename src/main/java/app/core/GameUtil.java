/*
 * Static helpers for a MIDP game: random integers, hit tests, fixed-point trigonometry and square
 * root, outlined, scrolling and wrapped text, DirectGraphics fills, alpha images, and Player
 * loading and control. Angles use two scales: atan2Angle returns 256 steps per turn, while sin,
 * scaleCos and scaleSin take degrees and scale sine by 16384. drawRotatedBox joins both scales.
 * drawScrollingText keeps its scroll position and last text in static fields between calls, so
 * alternating between two texts restarts the scroll each time.
 */
package app.core;

import app.tilemap.GameScreen;
import app.render.Renderable;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameUtil {

    private static Random rand             = new Random();

    private GameUtil() {}

    // ランダムな整数を取得
    public static final int randomInt(int n) {
        // An n of 0 returns 0 instead of dividing by zero in the modulo.
        if (n == 0) {
            return 0;
        } else {
            // For n = 6 the result lies in 0..5.
            return Math.abs(rand.nextInt()) % n;
        }
    }

    // ランダムな整数を取得
    public static final int randomRange(int min,int max){
        // max is exclusive: randomRange(3, 7) gives 3..6, and min equal to max returns min through
        // randomInt(0).
        return randomInt(max - min) + min;
    }

    /*
     * 縁取り付き文字列の配置
     */
    public static final void drawOutlinedString(Graphics g,String s,int x,int y,int anchor,int textColor,int outlineColor) {
        // The caller's colour is saved here and restored at the end.
        int savedColor = g.getColor();
        // Only the HCENTER|BASELINE anchor is moved down by Renderable.baseOffset; other anchors
        // draw at y as given.
        if (anchor == (Graphics.HCENTER | Graphics.BASELINE)) {
            y = y + Renderable.baseOffset;
        }

        g.setColor(outlineColor);

        // Four copies offset by one pixel form the outline in outlineColor. The centred copy
        // drawn afterwards in textColor covers them.
        g.drawString(s,x-1,y,anchor);
        g.drawString(s,x+1,y,anchor);
        g.drawString(s,x,y-1,anchor);
        g.drawString(s,x,y+1,anchor);

        g.setColor(textColor);
        g.drawString(s,x,y,anchor);

        g.setColor(savedColor);
    }

    // 座標と矩形との当たり判定
    public static final boolean pointInRect(int x,int y,int sx,int sy,int ex,int ey){

        // Corners may come in either order; each axis tests the inclusive span between them, so
        // (5,5) is inside both (0,0)-(10,10) and (10,10)-(0,0).
        if(sx > ex){
            if (x > sx || x < ex)return false;
        }else{
            if (x < sx || x > ex)return false;
        }

        if(sy > ey){
            if (y > sy || y < ey)return false;
        }else{
            if (y < sy || y > ey)return false;
        }

        return true;
    }

    // 矩形同士の当たり判定
    public static final boolean rectsIntersect(int a0[],int a1[]){
        // Each array holds left, top, right, bottom at indexes 0..3; touching edges count as a
        // hit, and a null rectangle never hits.
        if(a0 == null || a1 == null)return false;
        return (a0[0] <= a1[2] && a1[0] <= a0[2]
             && a0[1] <= a1[3] && a1[1] <= a0[3]);
    }

    /**
     * Text is drawn at x = 10 - scrollNum, so raising scrollNum moves it left.
     */
    private static int scrollNum     	= 0;				// スクロール文字のViewの位置
    private static String lastString 	= "";				// 直前のスクロールしていた文字
    // スクロール文字の配置(x = 10、高さ 20 の領域に描く)
    public static final void drawScrollingText(Graphics g,String text,int unusedX,int y,int w,int unusedHeight,int step){

    	if(text == null || text == "")return;

        // A different text restarts the scroll.
        if(!GameUtil.lastString.equals(text)){
        	// -320 puts the text start at x = 330, so a new string enters from the right.
        	GameUtil.scrollNum 		= -320;
        	GameUtil.lastString 	= text;
        }

        g.setClip(10,y,w - 3,20);

    	g.setFont(GameScreen.font);

    	// The outline and body use one colour; drawOutlinedString then restores the caller's
    	// colour, which the second drawString uses.
    	GameUtil.drawOutlinedString(g,text,10 - GameUtil.scrollNum,y,Graphics.LEFT | Graphics.TOP,5330260,5330260);
    	g.drawString(text,10 - GameUtil.scrollNum,y,Graphics.LEFT | Graphics.TOP);

        GameUtil.scrollNum += step;
        // Once the offset passes the text width the text has left the area; -w restarts it at x =
        // 10 + w.
        if (GameUtil.scrollNum > Renderable.font.stringWidth(text)) {
        	GameUtil.scrollNum = -w;
        }
        // Resets the clip to the full 320 by 240 screen.
        g.setClip(0,0,320,240);

    }

    // アークタンジェントのテーブル
    private static final short[] ATAN_TBL	= {
		0,100,201,302,403,505,607,710,814,919,
		1025,1133,1242,1353,1465,1580,1696,1815,1937,2061,
		2189,2320,2455,2593,2736,2884,3037,3196,3361,3533,
		3712,3899,4095
    };
    // アークタンジェントを求める
    public static final int atan2Angle(int x,int y){
		// The origin has no direction and returns 0.
		if( x == 0 && y == 0 ) {
			return 0;
		}
		int ax	= x >= 0 ? x :-x;
		int ay	= y >= 0 ? y :-y;
		int n	= 0;
		// The smaller component is divided by the larger, so the ratio scaled by 4096 stays within
		// the table; for x = y = 10 the ratio is 4096, lookupArc returns 32 and the result is 32.
		if( ax >= ay ) {
			n	= lookupArc( (ay << 12) / ax );
		} else {
			// When y dominates, the result is mirrored from 64, a quarter turn.
			n	= 64 - lookupArc( (ax << 12) / ay );
		}
		// Signs map n to the other quadrants: 128 - n, 128 + n or 256 - n, so y < 0 with n = 0
		// gives 256, the same direction as 0.
		if( x >= 0 ) {
			if( y >= 0 ) {
				return n;
			} else {
				n	= 256 - n;
			}
		} else {
			if( y >= 0 ) {
				n	= 128 - n;
			} else {
				n	+= 128;
			}
		}
		return n;
    }
    //---------------------------------------------------------------------
    // 数値からアークを検索する
    //---------------------------------------------------------------------
    private static final int lookupArc(int n) {
		// Binary search over indexes 0..32: begin and end close in around n, then the nearer of
		// the two bracketing entries wins, ties going to begin; ratios above the last entry return
		// 32.
		int begin	= 0;
		int end		= 32;
		int center	= 16;
		int div		= (end - begin) >> 1;
		while( div > 0 ) {
			div	>>= 1;
			if( ATAN_TBL[center] > n ) {
				end		= center;
				center	-= div;
			} else {
				begin	= center;
				center	+= div;
			}
		}
		if ( ATAN_TBL[end] - n < n - ATAN_TBL[begin] ) {
			return end;
		} else {
			return begin;
		}
    }

    // base に cos を掛ける
    public static final int scaleCos(int base,int angle) {
    	// cos is taken as sin(90 - angle); base is shifted right 8 before the 16384-scaled product
    	// is shifted right 14, so the result is base * cos / 256, e.g. base 25600 at angle 0 gives
    	// 100.
    	return ( ( (base >> 8) * sin(90 - angle) ) >> 14 );
    }
    // base に sin を掛ける
    public static final int scaleSin(int base,int angle){
    	// Base 25600 at 30 degrees gives (100 * 8192) >> 14 = 50.
    	return ( ( (base >> 8) * sin(angle) ) >> 14 );
    }
	//------------------------------------------------------------------------
	// サインを計算する(sin(n))
	// n:角度
	//------------------------------------------------------------------------
	private static int sin(int angle) {
		// The two modulo steps bring any int, negatives included, into 0..359; -30 becomes 330,
		// which takes the last branch and returns -sinTable[30] = -8192.
		angle	= (angle % 360);
		angle	= (360 + angle) % 360;
		if ((0 <= angle) && (angle <= 90)) {
			return (int) sinTable[angle];
		} else if ((90 < angle) && (angle <= 180)) {
			return (int) sinTable[(180 - angle)];
		} else if ((180 < angle) && (angle <= 270)) {
			return -1 * sinTable[(angle - 180)];
		} else {
			return -1 * sinTable[(360 - angle)];
		}
	}

	// サインテーブル(0〜90度)
	private static short[] sinTable = new short[]{
		    0,    286,    571,    856,   1143,   1428,   1712,
		 1997,   2280,   2562,   2844,   3126,   3406,   3686,
		 3963,   4240,   4515,   4790,   5062,   5334,   5603,
		 5872,   6137,   6401,   6663,   6923,   7182,   7438,
		 7692,   7942,   8192,   8437,   8681,   8922,   9161,
		 9397,   9630,   9859,  10087,  10310,  10531,  10749,
		10962,  11173,  11381,  11585,  11785,  11983,  12174,
		12365,  12550,  12732,  12910,  13084,  13254,  13421,
		13582,  13741,  13893,  14044,  14188,  14329,  14465,
		14598,  14725,  14848,  14966,  15081,  15191,  15296,
		15396,  15491,  15582,  15668,  15749,  15825,  15897,
		15964,  16025,  16082,  16134,  16182,  16225,  16261,
		16293,  16321,  16344,  16361,  16374,  16380,  16384
	};

	//------------------------------------------------------------------------
    // 平方根を求める(ニュートン法を利用)
	//------------------------------------------------------------------------
	public final static int isqrt(int n) {
		// Non-positive input returns 0, which also keeps n / i from dividing by zero.
		if (n <= 0) return 0;
        // Newton steps start from n itself; for n = 10 the estimates go 10, 5, 3, then 3 again, so
        // 3 is returned.
        int i = n;
        while (true){
        	int j = i;
        	i = (i + (n / i)) >> 1;
            // The loop stops as soon as the estimate no longer shrinks; the last one that shrank
            // is the floor.
            if((i >= j) || (i <= 0)) {
                return j;
            }
        }
	}
	//------------------------------------------------------------------------
    // 方向ベクトルを spd の長さにする
	//------------------------------------------------------------------------
    public static int[] scaleDirection(int x,int y,int spd) {
    	// Returns a new {dx, dy} pointing like (x, y) with length about spd; (3, 4, 10) gives len
    	// 5 and {6, 8}, and (0, 0) gives {0, 0}.
    	int[]  result	= new int[]{ 0, 0 };
    	if(( x == 0) && (y == 0)) return result;

    	// x * x + y * y must fit in an int, which holds for components up to 32767 in size.
    	int len	= isqrt((x * x) + (y * y));
    	if(len == 0) len = 1;
    	result[0] = (spd * x) / len;
    	result[1] = (spd * y) / len;
    	return result;
    }

	//------------------------------------------------------------------------
	// 音源の読み込み
	//------------------------------------------------------------------------
    public static final Player loadSound(String name){

    	// The resource path is taken from the jar root, and the MIME type is chosen from the file
    	// extension, with .aac passed as audio/3gp.
    	InputStream is = "mig".getClass().getResourceAsStream("/" + name);
    	String type = "";
		Player result = null;
		try {
			if(name.endsWith("amr")){
				type = "audio/amr";
    		}else if(name.endsWith("mid")){
    			type = "audio/midi";
    		}else if(name.endsWith("wav")){
    			type = "audio/x-wav";
    		}else if(name.endsWith("aac")){
    			type = "audio/3gp";
    		}
			result = Manager.createPlayer(is,type);

			// Realizing and prefetching here lets playback start without a loading delay; on
			// failure the stack trace is printed and null or a Player that is not yet prefetched
			// is returned.
			result.realize();
            result.prefetch();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
    }

	//------------------------------------------------------------------------
	// BGMの再生
	//------------------------------------------------------------------------
    public static final void playLoop(Player n){
    	if(n == null)return;
    	try{
            // A Player that is already PREFETCHED only gets endless looping and a start; any other
            // state is realized and prefetched first. setLoopCount must come before start because
            // MIDP rejects it on a started Player.
            if(n.getState() != Player.PREFETCHED)
            {
                n.realize();
                n.prefetch();
                n.setLoopCount(-1);
            	n.start();
            }
    		else
    		{
                n.setLoopCount(-1);
            	n.start();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

	//------------------------------------------------------------------------
	// 音源のクローズ
	//------------------------------------------------------------------------
    public static final void closePlayer(Player n){
    	if(n == null)return;
		try {
	    	if(n == null)return;
			// A closed Player releases its resources and cannot be used again.
			n.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	// 回転した矩形の枠を描く
	public static void drawRotatedBox(Graphics g,int col,int x,int y,int w,int h,int rot)
	{
	    g.setColor(col);
	    // a is the corner's angle from the centre, 45 for a square.
	    int a = atan2Angle(w, h) * 360 >> 8;
	    rot+=a;
	    // c is half the diagonal, the distance from the centre to each corner.
	    int c = isqrt(w * w + h * h) >> 1;
	    // (x + ox, y - oy) is the centre minus c times (cos rot, sin rot), and (x + w - ox, y + h
	    // + oy) is the centre plus it, giving opposite corners; shifts by 14 undo the 16384 sine
	    // scale.
	    int ox = (w >> 1) - ((sin(90 - rot)*c) >> 14); //原点
	    int oy = ((sin(rot)*c) >> 14) - (h >> 1);
	    // (px, py) is the top right corner's offset from the centre.
	    int px = (sin(90 - rot + 2 * a)*c) >> 14;
	    int py = (sin(rot - 2 * a)*c) >> 14;

	    g.drawLine(x+ox, y-oy, x+(w>>1)+px, y+(h>>1)+py); //左上→右上
	    g.drawLine(x+ox, y-oy, x+(w>>1)-px, y+(h>>1)-py); //左上→左下
	    g.drawLine(x+(w>>1)-px, y+(h>>1)-py, x+w-ox, y+h+oy); //左下→右下
	    g.drawLine(x+(w>>1)+px, y+(h>>1)+py, x+w-ox, y+h+oy); //右上→右下
	}


	private static int lineBreaks = 0;

    /*
     * 文字列を折り返して配置し、描画に使う高さを返す
     */
    public static int drawWrappedText(Graphics g,String s,int unusedColor,int[] frame,int anchor) {

        String[] drawnLine = null;

        // frame holds x at index 1, y at 2 and wrap width at 3; index 0 is not read here.
        int x      = frame[1];
        int y      = frame[2];

        int[] lineStart = {0,0};

        int textWidth = 0;

    	int last   = 0;

        /* テキストの折り返し */
        for (int i = 0; i < s.length(); i++) {

            textWidth += g.getFont().charWidth(s.charAt(i));


            // '|' で強制改行
            if ((s.charAt(i) == '|')) {


            	// 行末の位置を取得
            	last  = i - 1;
            	// The '|' itself is left out of both lines, since the next line starts after it.
            	lineBreaks++;

				drawnLine  = new String[1];
				drawnLine[0] = s.substring(lineStart[0],last + 1);
				lineStart[0] = i+1; //次の行の開始位置
				textWidth = 0;

            }else if (textWidth > frame[3]) {

            	// はみ出した文字は次の行で処理する
            	i--;
            	// Stepping i back makes the loop revisit the overflowing character as the first of
            	// the next line; with width 20 and 6-pixel characters the fourth reaches 24, so
            	// three are drawn.
            	last  = i;

				drawnLine  = new String[1];
				drawnLine[0] = s.substring(lineStart[0],last + 1);
				textWidth = 0;
				lineStart[0] = last + 1; //次の行の開始位置

            }else if (i == s.length() - 1){


            	// 行末の位置を取得
            	last  = i - 1;

				drawnLine  = new String[1];
				// last + 2 equals i + 1, so the final line includes the last character.
				drawnLine[0] = s.substring(lineStart[0],last + 2);
				textWidth = 0;

            }

            if (drawnLine != null) {

	            // テキストの描画
				g.setFont(GameScreen.font);
				// HCENTER|TOP moves x to the frame centre and falls through to the shared drawing;
				// other anchors draw nothing but still advance y.
				switch (anchor) {
				    case Graphics.HCENTER | Graphics.TOP  :
						x = frame[1] + frame[3]/2;
				    case Graphics.LEFT | Graphics.TOP  :
				        drawOutlinedString(g,drawnLine[0],x,y,anchor,5330260,5330260);
				        g.drawString(drawnLine[0], x, y, anchor);
				        break;
				    default:
				        break;
				}
				// Lines are spaced by the font height plus 2 pixels.
				y     = (y + g.getFont().getHeight() + 2);
	            drawnLine       = null;
			}

        }
        // Without '|' breaks the height is estimated, not counted: 40 characters, height 12 and
        // width 120 give 4 lines and a return of 5 * 12 = 60.
        int lines = (s.length() * g.getFont().getHeight()) / frame[3]; // 文字列の長さ × フォントの高さ / 表示幅

        // 改行記号があった場合はその数を行数とする
        if(lineBreaks != 0){
        	lines = lineBreaks;
        }

        // lineBreaks is static, so it is cleared here to keep counts from carrying into the next
        // call.
        lineBreaks = 0;

        return (lines + 1) * g.getFont().getHeight();
    }

    // DirectGraphicsで矩形を塗りつぶす(ARGB)
	public static void fillRectDirect(Graphics g
			                        ,int x1
			                        ,int y1
			                        ,int w
			                        ,int h
			                        ,int argb){
		// ローカル変数
		int[] xv     = new int[]{x1,x1+w,x1+w,x1};
		int[] yv     = new int[]{y1,y1 ,h+y1,h+y1};



		// Filling a four-point polygon through DirectGraphics applies the alpha byte of argb,
		// which Graphics.setColor ignores.
		DirectUtils.getDirectGraphics(g).fillPolygon(xv
					                                ,0
					                                ,yv
					                                ,0
					                                ,4
					                                ,argb);
	}

    // 黒以外の画素のアルファ値(下位6ビット)を、以降の黒の画素にも適用した画像を作る
    public static Image makeAlphaImage(Image image){

		// alpha carries across pixels and rows, so a black pixel takes the alpha of the last
		// non-black pixel before it, and leading black pixels get 0.
		int alpha 	= 0;
		int[] color = new int[image.getWidth()  * image.getHeight() ];
        image.getRGB(color, 0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
        for( int y = 0; y < image.getHeight(); y++ ) {
        	for( int x = 0; x < image.getWidth(); x++ ) {
        		if( color[( y * image.getWidth() ) + x] != 0xFF000000 ) {
					// The mask keeps six bits of the source alpha, so 0xFF becomes 0x3F.
					alpha = ( color[y * image.getWidth() + x] & 0x3f000000 ) >> 24;
        		}

        		// Each pixel is rebuilt from the new alpha and its original red, green and blue
        		// bytes.
        		color[y * image.getWidth() + x] = ( ( ( alpha << 24 ) | ( (color[y * image.getWidth() + x] >> 16 & 0xff) << 16) |
               		                                                    ((color[y * image.getWidth() + x] >> 8  & 0xff) << 8 ) |
               		                                                     (color[y * image.getWidth() + x]       & 0xff) 		) );
        	}
        }

		// true makes createRGBImage use the alpha bytes.
		return Image.createRGBImage(
				color,
				image.getWidth(),
				image.getHeight(),
				true);
    }

}
