/*
 * Loads a level's tile grid and three tile sheets from resources, then each frame draws up to two
 * parallax strips of animation behind three stacked tile layers. loadMap fills the shared static
 * grid, its size and the per-layer tile arrays, and drawTiles reads them through the camera of
 * view 0, so loadMap must run before draw. setAnimation and clearAnimations fill the animation
 * slots that drawAnimations repeats across the screen and advances. setClip sets an optional solid
 * rectangle that is painted first. All state is static, so only one map is live at a time.
 */
package Engine.Game.BackgroundMap;

import Engine.Game.Animation.AnimationPlayer;
import Engine.Game.Camera.CameraController;
import Engine.Game.GameConstants;
import Engine.J2me.SpriteSheet;
import Engine.Tools.J2me.Screen;
import Engine.Tools.StreamReader;

import java.io.DataInputStream;

public final class TileMap implements GameConstants
{
	// =========================================
	// 地图层属性
	
	private static int[]		 mapData;
	/**
	 * Width and height in tiles; the grid is row-major, so cell (x, y) sits at y * mapWidth + x.
	 */
	public static int			 mapWidth;
	public static int			 mapHeight;
	/**
	 * One 16x16 frame per tile, indexed by the 7-bit tile numbers in the top, second and third
	 * byte of each cell for layers A, B and C.
	 */
	private static SpriteSheet[] tilesA ;
	private static SpriteSheet[] tilesB ;
	private static SpriteSheet[] tilesC ;
	
	// =========================================
	// 动画层属性
	
	// 动画参数数据，动画显示X，动画显示Y，动画裁剪X，动画裁剪Y，动画移动比率
	private static short[] animData       = new short[3 * 5];
	private static AnimationPlayer[] animations = new AnimationPlayer[2];
	
	// 背景填充区域及颜色
	public static short[] clipBounds = {-1,-1,-1,-1};
	/**
	 * A clipBounds[0] of -1 turns the fill off; otherwise the four entries are x, y, width and
	 * height of a rectangle painted in backColor before the animations.
	 */
	public static int	  backColor  = 0xFF000000;
	
	
	
	// 加载地图数据
	public static void loadMap(int id) {
		try {
			
			System.gc();
			
			DataInputStream mapFile;
			
			mapFile = StreamReader.openResource("/Mi/m"+id+".mlv");
			
			// The header holds three image ids, then height before width, then one int per cell; a
			// short file throws, and the catch below leaves whatever was set so far.
			int[] backImgId = new int[3];
			for(int i=0;i<3;i++){
				backImgId[i]=StreamReader.readUnsignedShort(mapFile);
			}
			
			mapHeight = StreamReader.readUnsignedShort(mapFile);
			mapWidth  = StreamReader.readUnsignedShort(mapFile);
			mapData   = new int[mapWidth * mapHeight];
			
			for(int i=0;i<(mapWidth*mapHeight);i++){
				mapData[i] = StreamReader.readInt(mapFile);
			}
			mapFile.close();
			
			for(int j=0;j<3;j++){
				// backImgId is read as unsigned, so this skip never triggers.
				if(backImgId[j] < 0)continue;
				
				String imageName = backImgId[j]+"";
				// Ids are zero-padded to three digits, so 7 loads /Image/007.SCD and 42 loads
				// /Image/042.SCD.
				if(backImgId[j] < 10)  imageName="00"+imageName;
				else if(backImgId[j] < 100) imageName="0"+imageName;
				
				System.out.print("读取地图图片资源：");
				SpriteSheet tileSheet;
				
				tileSheet = new SpriteSheet(("/Image/"+imageName+".SCD"),1);
				
				int sheetWidth=tileSheet.getWidth();
				int sheetHeight=tileSheet.getHeight();
				// Tiles are cut row by row: a 64x32 sheet gives 4 columns and 2 rows, so 8 tiles,
				// and tile 5 starts at sx = 5 % 4 * 16 = 16, sy = 5 / 4 * 16 = 16. Pixels past the
				// last multiple of 16 are dropped.
				int tilesNum=(sheetWidth/16)*(sheetHeight/16);
				
				if(j==0)
				{
					tilesA = new SpriteSheet[tilesNum];
				}
				if(j==1)
				{
					tilesB = new SpriteSheet[tilesNum];
				}
				if(j==2)
				{
					tilesC = new SpriteSheet[tilesNum];
				}
				
				for(int i=0;i<(tilesNum);i++)
				{
					int sx=i%(sheetWidth/16)*16;
					int sy=i/(sheetWidth/16)*16;
				
					if(j==0)
					{
						tilesA[i]=SpriteSheet.cropFrame(tileSheet,0,sx,sy,16,16,0);
					}
					if(j==1)
					{
						tilesB[i]=SpriteSheet.cropFrame(tileSheet,0,sx,sy,16,16,0);
					}
					if(j==2)
					{
						tilesC[i]=SpriteSheet.cropFrame(tileSheet,0,sx,sy,16,16,0);
					}
				}
				
			}
			
			System.out.println(mapData.length+"   "+mapWidth+"  "+mapHeight);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	
	// 取得地图块
	public static int getTile(int x, int y) {
		int t    = mapData[y * mapWidth + x];
		// Returns bits 3 to 7 of the cell's low byte, so a low byte of 0x2A (42) gives 5; the low
		// three bits, which drawTiles reads as flip flags, are shifted out.
		int tile = (t & 255) >> 3;
		return tile;
	}
	
	
	
	// 清空动画
	public static void clearAnimations() {
	
		for(int i = 0; i < 2; i ++)
		{
			animations[i] = null;
		}
		
		System.gc();
	}
	
	
	
	// 设置指定序号的动画
	public static void setAnimation(int index, int sequence, int frame, int speed, 
	                                int x, int y, int clipX, int clipY) {
		// 地图层挂载动画对象
		animData[index * 5 + 0] = (short)x;
		animData[index * 5 + 1] = (short)y;
		animData[index * 5 + 2] = (short)clipX;	
		animData[index * 5 + 3] = (short)clipY;
		animData[index * 5 + 4] = (short)speed;
		
		// A player already running the same sequence and variant is kept, so its frame position
		// carries on; the position data above is updated either way.
		if(animations[index] != null && 
		   animations[index].getSequence() == sequence 
		   && animations[index].getVariant() == frame) {
			return;
		}
		
		animations[index] = new AnimationPlayer(sequence, frame);
	}
	
	
	
	public static void clearAnimation(int index) {
		animations[index] = null;
	}
	
	
	
	// 指定背景填充区域
	public static void setClip(int color, short bx, short by, short bw, short bh) {
		clipBounds[0] = bx;
		clipBounds[1] = by;
		clipBounds[2] = bw;
		clipBounds[3] = bh;
		backColor = color;
	}
	
	
	
	// 绘制动画
	private static void drawAnimations(int cameraId, int x, int y)
	{
		// The background fill runs before any animation so the strips draw on top of it.
		if(clipBounds[0] != -1)
		{
			Screen.fillRect(backColor,
			                         clipBounds[0],clipBounds[1],
			                         clipBounds[2],clipBounds[3]);	
		}
		int offx = 0;
		int offy = 0;
		int mx = 0;
		int my = 0;
		int cameraX = CameraController.getCameraX(cameraId);
		int cameraY = CameraController.getCameraY(cameraId);
		
		
		short[]bounds = new short[4];
		
		for(int i = 0; i < animations.length; i ++) {
			if(animations[i] == null)continue;
			animations[i].getHitBox(0, bounds);
			int width = bounds[2] - bounds[0];
			// 按移动比率（百分比）计算视差位置
			mx = ((animData[i * 5 + 0]+(animData[i * 5 + 4]*(cameraX-animData[i * 5 + 0])/100)));
			// With anchor x 0, ratio 50 and cameraX 200, mx = 0 + 50 * 200 / 100 = 100, half the
			// camera's travel. my is the camera Y, so offy below is always 0 and the strip stays
			// put vertically.
			my = cameraY;
			
			// Both branches pick a start so the first copy begins within one width left of the
			// screen edge: mx 100, cameraX 200, width 64 gives offx 164 and first xx -36; mx 300
			// gives offx 300 - (100 / 64 * 64 + 64) = 172 and xx -28.
			if((offx=mx-cameraX)>0)
			{
				offx=mx-(offx/width*width+width);
			}
			else
			{
				offx=mx+(((cameraX-mx)/width)*width);
			}

			offy = my - cameraY;
			
			// 横向平铺至屏幕宽度
			for(int xx=(offx-(cameraX));xx<Screen.width;xx+=width)
			{
				animations[i].setOffset(xx, offy);
				animations[i].drawFrame();
				
			}
		
			// Advanced once per draw after all copies, so every copy shows the same frame.
			animations[i].advanceFrame();
		}
	}
	
	
	
	// 绘制图块
	private static void drawTiles(int cameraId, int x, int y) {
		
		int backTile=0;
		
		int ox = 0;
		int oy = 0;
		
		int transformA = 0;
		int tileA = 0;
		int transformB = 0;
		int tileB = 0;
		int transformC = 0;
		int tileC = 0;
		
		int cameraX = CameraController.getCameraX(cameraId);
		int cameraY = CameraController.getCameraY(cameraId);
		int column = cameraX / 16;
		int line   = cameraY / 16;
		// cameraX 37 gives column 2 and ox -5, so the first column starts 5 pixels past the left
		// edge.
		ox         = -(cameraX % 16) + x;
		oy         = -(cameraY % 16) + y;
		
		// The inclusive bounds add one extra row and column to cover partial tiles at the far
		// edges; a 176-pixel-wide view draws 12 columns.
		for(int i = 0; i <= ((CameraController.viewHeights[cameraId]) / 16); i ++) {
			for(int ii = 0; ii <= ((CameraController.viewWidths[cameraId]) / 16); ii ++) {
				
				// 每个图块含三层，每层高7位为图块号（127为空），另有两位翻转标志
				backTile = mapData[(line+i) * mapWidth + column+ii];
				
				// The & 0xff after the shift undoes sign extension for cells with the top bit set.
				// Example 0x0B000004: byte 0x0B gives tileA 5, bit 24 adds 1 and bit 2 adds 2, so
				// transform 3.
				tileA  = (((backTile&0xff000000)>>24)&0xff)>>1;
				transformA  = ((backTile&0x01000000)!=0?1:0)+((backTile&0x00000004)!=0?2:0);
				if(tileA  != 127) {
					Screen.drawImage(tilesA[tileA],0, 0, 0, 16, 16, transformA,ox+ii*16, oy+i*16, 0);
				}
				
				
				tileB  = (((backTile&0x00ff0000)>>16)&0xff)>>1;
				transformB  = ((backTile&0x00010000)!=0?1:0)+((backTile&0x00000002)!=0?2:0);
				if(tileB  != 127) {
					Screen.drawImage(tilesB[tileB],0, 0, 0, 16, 16, transformB,ox+ii*16, oy+i*16, 0);
				}
				
				
				// Layer C uses the third byte with flip bits 8 and 0.
				tileC  = (((backTile&0x0000ff00)>>8)&0xff)>>1;
				transformC  = ((backTile&0x00000100)!=0?1:0)+((backTile&0x00000001)!=0?2:0);
				if(tileC  != 127) {
					Screen.drawImage(tilesC[tileC],0, 0, 0, 16, 16, transformC,ox+ii*16, oy+i*16, 0);
				}
			}
		}
	}
	
	
	
	// 绘制方法
	public static void draw() {
		// Animations go first so the tiles paint over them; both use camera 0 with the map origin
		// at screen 0,0.
		drawAnimations(0,0,0);	
		drawTiles(0,0,0);
	}
	

	
}
