/*
 * Draws a chess board on a J2ME Canvas, lets the local side (color 1, starting on the bottom two
 * rows) pick moves with keys or taps, checks them locally, then posts the board and the move to a
 * server over HTTP and applies the reply move for color 2. The methods share state through fields:
 * pieces, colors and valid are indexed row*8+col with row 0 at the top, and the selection fields,
 * moveList and the info lines carry the game between calls. selectFigure drives the flow: the
 * first call selects a piece and fills valid through setValidMoves, and the second checks
 * validMove, applies the move, records it with registerMove, then calls makeTableString and
 * getMove. A Flasher timer task sets flashCall and repaints every 500 ms while flashing is on, and
 * paint then redraws only the cursor outlines.
 */
package MoChe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class MoCheCan extends Canvas {
    String MOCHESITE;

    String protokol;
    Display display;
    Font font;
    /**
     * Bitmaps per piece code; only codes 1, 3, 4, 5, 7 and 8 are filled. drawFig reads figRows
     * rows of each and scans each row from its high bit across figBits bits.
     */
    int figdat[][]=new int[9][];
    /**
     * Piece code per square, 0 for empty; index is row*8+col.
     */
    int pieces[]=new int[64];
    /**
     * 0 empty, 1 the local side (rows 6-7 at start), 2 the server side (rows 0-1 at start).
     */
    int colors[]=new int[64];
    /**
     * Destination marks written by setValidMoves; setValidMoves only adds marks, so callers clear
     * it. When showValidFields is on, drawFig also tints marked squares.
     */
    boolean valid[]=new boolean[64];
    /**
     * whoNext is 1 while the local side moves, 2 while a server reply is awaited and 0 once the
     * game has ended; nextfr/nextto hold the reply squares or a sentinel from getMove.
     */
    int i,curX,curY,sel1X,sel1Y,sel2X,sel2Y,lastCurX,lastCurY,selx,sely,whoNext,nextto,nextfr,cellSize,figRows;
    /**
     * lfig is the square the last local move landed on; getMove sends the table character at that
     * index and then resets it to 0.
     */
    int figBits, gameid,lfig,flashCnt;
    boolean showValidFields, sancVolt,sancMost,paintFinished,mate,colorPhone,emulator, firstPaint,blackMates,
	whiteMates,drawCont,flashing,flashCall;
    String table,pmsg,jSessionID;
    StringBuffer moveList,infoLine1,infoLine2;
    Form err;
    Flasher flashTask;
    Timer flashTimer;

    public MoCheCan(Display d, String ms, int gid, String jid) {
	MOCHESITE = ms;
	gameid = gid;
	jSessionID = jid;
	// Query fragment appended to every request that getMove builds.
	protokol = "protokol=1.0&server=1&gameid="+gameid;

	display=d;
	lfig=0;
	curX=0;
	curY=7;
	sel2Y = sel2X = sel1Y = sel1X=-1;
	lastCurY = sely = lastCurX = selx = -1;
	showValidFields = false;
	paintFinished=false;
	flashing=false;
	flashCall=false;
	whiteMates=false;
	blackMates=false;
	sancMost=sancVolt=mate=emulator=false;
	firstPaint=true;
	drawCont=true;
	infoLine1= new StringBuffer("Your move: ");
	infoLine2= new StringBuffer("");
	pmsg="";
	moveList= new StringBuffer();
	font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			  Font.SIZE_SMALL);
	flashTask = new Flasher(this);
	flashTimer = new Timer();
	// The first tick comes after 500 ms, then one every 500 ms until destroy cancels the timer.
	flashTimer.schedule(flashTask, 500,	500);
	startFlash();


	// init phone-specific data. HORRIBLE HACK!
	if (this.getWidth()<200) {
	    figdat[1]= new int[]
		{0,
		 0,
		 0x18,
		 0x3c,
		 0x3c,
		 0x3c,
		 0x18,
		 0x18,
		 0x3c,
		 0x7e
		};
	    figdat[4]= new int[]
		{0,
		 0xdb,
		 0xdb,
		 0xff,
		 0x7e,
		 0x7e,
		 0x7e,
		 0x7e,
		 0x7e,
		 0xff};
	    figdat[3]= new int[]
		{0,
		 0x04,
		 0x1e,
		 0x3e,
		 0x7e,
		 0x0e,
		 0x1c,
		 0x3e,
		 0x3e,
		 0x7f};
	    figdat[5]= new int[]
		{0,
		 0x08,
		 0x2c,
		 0x6e,
		 0x6e,
		 0x3c,
		 0x18,
		 0x18,
		 0x3c,
		 0x7e
		};
	    figdat[8]= new int[]
		{0x18,
		 0x3c,
		 0x18,
		 0x7e,
		 0x3c,
		 0x7e,
		 0x3c,
		 0x3c,
		 0x3c,
		 0x7e};
	    figdat[7]= new int[]
		{0x24,
		 0x3c,
		 0x18,
		 0x18,
		 0x3c,
		 0x5a,
		 0x18,
		 0x3c,
		 0x3c,
		 0x7e};
	    // Narrow screens use 8-bit rows, 10 rows per piece and 12 px cells; a height under 110
	    // shrinks cells to 10 px and draws only the first 9 rows.
	    cellSize=12;
	    figRows=10;
	    figBits=8;
	    if (this.getHeight()<110) {
		cellSize=10;
		figRows=9;
	    }
	}
	else {
	    figdat[1]= new int[]
		{0,
		 0,
		 0,
		 0,
		 0x03c0, //  960
		 0x03c0, //  960
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x03c0, //  960
		 0x03c0, //  960
		 0x03c0, //  960
		 0x03c0, //  960
		 0x0ff0, // 4080
		 0x0ff0, // 4080
		 0x3ffc, //16380
		 0x3ffc};//16380
	    figdat[4]= new int[]
		{0,
		 0,
		 0xf3cf, //62415
		 0xf3cf, //62415
		 0xf3cf, //62415
		 0xf3cf, //62415
		 0xffff, //65535
		 0xffff, //65535
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0xffff, //65535
		 0xffff};//65535
	    figdat[3]= new int[]
		{0,
		 0,
		 0x0030, //   48
		 0x0030, //   48
		 0x03fc, // 1020
		 0x03fc, // 1020
		 0x0ffc, // 4092
		 0x0ffc, // 4092
		 0x3ffc, //16380
		 0x3ffc, //16380
		 0x00fc, //  252
		 0x00fc, //  252
		 0x03f0, // 1008
		 0x03f0, // 1008
		 0x0ffc, // 4092
		 0x0ffc, // 4092
		 0x0ffc, // 4092
		 0x0ffc, // 4092
		 0x3fff, //16383
		 0x3fff};//16383
	    figdat[5]= new int[]
		{0,
		 0,
		 0x00C0, //   192
		 0x00C0, //   192
		 0x0cf0, //  3312
		 0x0cf0, //  3312
		 0x3cfc, // 15612
		 0x3cfc, // 15612
		 0x3cfc, // 15612  
		 0x3cfc, // 15612 
		 0x0ff0, //  4080
		 0x0ff0, //  4080
		 0x03c0, //   960
		 0x03c0, //   960
		 0x03c0, //   960
		 0x03c0, //   960
		 0x0ff0, //  4080
		 0x0ff0, //  4080
		 0x3ffc, // 16380
		 0x3ffc};// 16380
	    figdat[8]= new int[]
		{0x03c0, //   960
		 0x03c0, //   960
		 0x0ff0, //  4080  
		 0x0ff0, //  4080  
		 0x03c0, //   960  
		 0x03c0, //   960
		 0x3ffc, // 16380
		 0x3ffc, // 16380
		 0x0ff0, //  4080
		 0x0ff0, //  4080  
		 0x3ffc, // 16380
		 0x3ffc, // 16380
		 0x0ff0, //  4080  
		 0x0ff0, //  4080   
		 0x0ff0, //  4080   
		 0x0ff0, //  4080   
		 0x0ff0, //  4080   
		 0x0ff0, //  4080   
		 0x3ffc, // 16380
		 0x3ffc};// 16380
	    figdat[7]= new int[]
		{0x0c30, //  3120  
		 0x0c30, //  3120   
		 0x0ff0, //  4080  
		 0x0ff0, //  4080  
		 0x03c0, //   960  
		 0x03c0, //   960  
		 0x03c0, //   960 
		 0x03c0, //   960
		 0x0ff0, //  4080
		 0x0ff0, //  4080  
		 0x33cc, // 13260 
		 0x33cc, // 13260 
		 0x03c0, //   960  
		 0x03c0, //   960  
		 0x0ff0, //  4080  
		 0x0ff0, //  4080
		 0x0ff0, //  4080
		 0x0ff0, //  4080
		 0x3ffc, // 16380
		 0x3ffc};// 16380
	    // Wide screens use 16-bit rows, 20 rows and 24 px cells; only this cell size gets the
	    // move-list panel in paint.
	    cellSize=24;
	    figRows=20;
	    figBits=16;
	}

	colorPhone = display.isColor();
	for (i=0;i<64;i++) {
	    pieces[i]=0;
	    colors[i]=0;
	    valid[i]=false;
	}
	// Rows 0-1 get color 2 and rows 6-7 color 1, all with code 1; the back rows are then
	// overwritten with their own codes.
	for (i=0;i<16;i++) {
	    colors[i]=2;
	    colors[63-i]=1;
	    pieces[i]=1;
	    pieces[63-i]=1;
	}
	pieces[0]=4;
	pieces[1]=3;
	pieces[2]=5;
	pieces[3]=7;
	pieces[4]=8;
	pieces[5]=5;
	pieces[6]=3;
	pieces[7]=4;
	pieces[63]=4;
	pieces[62]=3;
	pieces[61]=5;
	pieces[60]=8;
	pieces[59]=7;
	pieces[58]=5;
	pieces[57]=3;
	pieces[56]=4;

	// The local side moves first.
	whoNext = 1;
    }

    public void paint(Graphics g) {
	// flashing is cleared while painting so a timer tick during paint cannot queue another flash
	// repaint; it is restored on both exits.
	boolean fls=flashing;
	flashing=false;
	paintFinished=false;
	int cnt=0;

	// This routine handles flashing of the current and previous cursor position; a pending full
	// redraw (firstPaint) goes first

	if (flashCall && cellSize<20 && !firstPaint) {
	    // Fast path, taken only for a timer-driven repaint on cells under 20 px with no full
	    // redraw pending; it draws outlines and returns without touching the squares. The outline
	    // alternates with flashCnt parity: if flashCnt is 3, it becomes 4 and the outline is
	    // black.
	    int f=flashCnt;
	    flashCall=false;
	    if (selx!=-1) {
		if (f%2==0) g.setColor(0,0,0);
		else g.setColor(255,255,255);
		g.drawRect(selx*cellSize,sely*cellSize,
			   cellSize-1,cellSize-1);
	    }
	    // A moved cursor's old outline is erased by redrawing it in that square's base shade.
	    if (curX!=lastCurX || curY!=lastCurY) {
		if ((lastCurX+lastCurY)%2==0) g.setColor(180,180,205);
		else g.setColor(120,120,130);
		g.drawRect(lastCurX*cellSize,lastCurY*cellSize,
			   cellSize-1,cellSize-1);
	    }
	    flashCnt++;
	    f=flashCnt;
	    if (f%2==0) g.setColor(0,0,0);
	    else g.setColor(255,255,255);
	    g.drawRect(curX*cellSize,curY*cellSize,
		       cellSize-1,cellSize-1);
	    flashing=fls;
	    return;
	}


	// This paints the main table
	g.setFont(font);

	// A full redraw clears the canvas and draws all 64 squares, with cnt walking pieces in
	// row-major order.
	if (firstPaint) {
	    g.setColor(255,255,255);
	    g.fillRect(0,0,this.getWidth(),this.getHeight());
	    for (int row=0;row<8;row++) {
		for (int col=0;col<8;col++) {
		    drawFig(g,row,col,pieces[cnt],colors[cnt]);
		    cnt++;
		}
		g.setColor(0,0,0);
		// The row index doubles as the column letter, so the A-H labels sit under the board at y =
		// 8*cellSize+1.
		g.drawChar((char)('A'+row),row*cellSize+cellSize/3,
			   8*cellSize+1,Graphics.TOP|Graphics.LEFT);
	    }
	}

	// Redraw last move
	String st = moveList.toString();
	int sp = st.length();
	// Each moveList entry is six characters, such as "E2-E4\n"; unless the last one is a "MATE!"
	// entry, its two squares are redrawn. For "E2-E4" the from square is col 4, row 7-1=6, and the
	// to square is row 7-3=4.
	if (sp>=6) {
	    int row=0,col=0;
	    String sz=st.substring(sp-6);

	    System.out.println("%"+sz+"%");
	    if (sz.charAt(0)!='M') {
		col = sz.charAt(0)-'A';
		// Ranks are stored top-down, so rank '1' maps to board row 7.
		row = 7-(sz.charAt(1)-'1');
		drawFig(g,row,col,pieces[8*row+col],colors[8*row+col]);
		
		col=sz.charAt(3)-'A';
		row=7-(sz.charAt(4)-'1');
		drawFig(g,row,col,pieces[8*row+col],colors[8*row+col]);
	    }
	}

	// Clear area
	g.setColor(255,255,255);
	// Clears the strip from row 9 of cells down to the bottom before status text is drawn.
	g.fillRect(0,cellSize*9,this.getWidth(),this.getHeight()-cellSize*9);

	// pmsg, which getMove fills with exception text, replaces both info lines while it is
	// non-empty.
	if (pmsg.length() > 0) {
	    g.setColor(0,0,0);
	    g.drawString(pmsg,0,200,Graphics.TOP|Graphics.LEFT);
	}
	else {
	    if (infoLine1.length() > 0) {
		g.setColor(0,0,0);
		g.drawString(infoLine1.toString(),0,214,Graphics.TOP|Graphics.LEFT);
	    }
	    if (infoLine2.length() > 0) {
		g.setColor(0,0,0);
		g.drawString(infoLine2.toString(),0,215,Graphics.TOP|Graphics.LEFT);
	    }
	}

	// lastCurX/Y here hold the last drawn selection, and keyPressed also writes them; the old
	// outline is erased and the current selection outlined only when the two differ.
	if (selx!=lastCurX || sely!=lastCurY) {
	    if ((lastCurX+lastCurY)%2==0) g.setColor(180,180,205);
	    else g.setColor(120,120,130); 
	    g.drawRect(lastCurX*cellSize,lastCurY*cellSize,
		       cellSize-1,cellSize-1);
	    // Cells over 20 px get a second, inner rectangle for a two-pixel border.
	    if (cellSize>20) g.drawRect(lastCurX*cellSize+1,
					lastCurY*cellSize+1,
					cellSize-3,cellSize-3);
	    if (selx!=-1) {
		if ((selx+sely)%2==0) g.setColor(0,0,0);
		else g.setColor(255,255,255); 
		g.drawRect(selx*cellSize,sely*cellSize,
			   cellSize-1,cellSize-1);
		if (cellSize>20) g.drawRect(selx*cellSize+1,
					    sely*cellSize+1,
					    cellSize-3,cellSize-3);
	    }
	    // Recording the drawn selection makes later paints skip this block until it changes.
	    lastCurX=selx;
	    lastCurY=sely;
	}

	String ss="";
	// The panel starts at x 192 (8*24), right of the board, and lists up to 11 of the latest
	// entries, newest at y 172 and each older one 17 px higher. With ml=18, I=0 shows characters
	// 12-18, I=2 shows 0-6, and I=3 stops because 18>18 fails.
	if (cellSize==24) {
	    g.setFont(font);
	    int ml=	moveList.length();
	    g.setColor(255,255,255);
	    g.fillRect(192,0,42,220);
	    g.setColor(0,0,0);
	    g.drawRect(192,0,42,192);
	    for (int I=0; (I<11 && ml>I*6); I++) {
		
		ss=moveList.toString().substring(ml-I*6-6,ml-I*6);
		if (emulator) {
		    System.out.println("ML:"+Integer.toString(ml)+" I:"+
				       I+"SS:"+
				       ss+"*");
		}
		g.drawString(ss,194,172-17*I,Graphics.TOP|Graphics.LEFT);
	    }
	}
	paintFinished=true;
	firstPaint=false;
	flashing=fls;
    }

    /**
     * Fills the square in its parity shade, then draws each non-empty bitmap row as horizontal
     * runs of set bits, offset inside the cell by korr.
     */
    public void drawFig(Graphics g, int row, int col, int fig, int color) {
	int n,e,b,col2,k;
	int pixx,pixy,lastLine,firstLine,fc;
	// k=40 tints a valid square toward green: a light square becomes (160,220,185).
	if (showValidFields && valid[row*8+col]) k=40;
	else k=0;    

	int xkorr=0;

	int korr=0,fpixy=0,fpixx=0;

	if ((row+col)%2==0) {
	    g.setColor(180-(k/2),180+k,205-(k/2));
	    fc=1;
	}
	else {
	    g.setColor(120-(k/2),120+k,130-(k/2));
	    fc=2;
	}

	g.fillRect(col*cellSize,row*cellSize,cellSize,cellSize);

	// Empty squares get only the background.
	if (fig==0) return;
	//Korrekcio erteke a pont + allo/fekvo fater helyenkent

	pixx=pixy=fpixx=fpixy=0;
	lastLine=0;
	firstLine=0;
	for (n=0;n<figRows;n++) {
	    int x=0;

	    b=e=0;
	    if (figBits==8) x=0x80;
	    else x=0x8000;

	    k=0;
	    // All-zero rows are skipped; firstLine and lastLine record the non-empty rows for the edge
	    // lines.
	    if (figdat[fig][n]==0) continue;
	    if (firstLine==0) firstLine=n;
	    lastLine=n;
	    // Each pass finds one run: the first loop skips clear bits to b, the second consumes set
	    // bits and leaves e on the last one. For 8-bit 0x3c, b=2, e=5 and k ends at 6.
	    while (k<figBits) {

		if (color==1) {
		    g.setColor(0xFFFFFF);
		    col2=0;
		} else if (color==2) {
		    g.setColor(0x000000);
		    col2=0xFFFFFF;
		} else {
		    g.setColor(0xFF0000);
		}

		e=b=0;

		// Find beginning of line segment
		for (;(figdat[fig][n]&x)==0&&k<figBits;k++,x=x>>>1) ;

		b=k;

		// Find end of line segment
		for (;(figdat[fig][n]&x)!=0&&k<figBits;k++,x=x>>>1) e=k;

		// A run is drawn when the scan stopped inside the row or the lowest bit is set; a row
		// ending in clear bits leaves a final pass with no run, and it is skipped.
		if (k<figBits || figdat[fig][n]%2==1) {
		    // korr centres the bitmap vertically and doubles as the x inset: (24-20)/2=2, or
		    // (12-10)/2=1.
		    korr=(cellSize-figRows)/2;
		if (fpixx+fpixy==0) {
		    fpixx=col*cellSize+2*korr+b+xkorr;
		    fpixy=row*cellSize+1*korr+n;
		}

		    // Draw line segment
		    if (drawCont) {
			pixx=col*cellSize+2*korr+e+xkorr;
			pixy=row*cellSize+1*korr+n;
			g.drawLine(col*cellSize+2*korr+b+xkorr,row*cellSize+1*korr+n,
				   pixx,pixy);
		    } else {
			g.drawLine(col*cellSize+2*korr+b,row*cellSize+1*korr+n,
				   col*cellSize+2*korr+e,row*cellSize+1*korr+n);
		    }
		}


		// Draw continuous line at edge of figure


		if (drawCont) {
		    if (color==1) {
			g.setColor(0x000000);
			g.drawLine(pixx+1,pixy,pixx+1,pixy);
			if (n==figRows-1) 
			    g.drawLine(fpixx,fpixy,pixx,pixy);
		    } else {
			g.setColor(0xFFFFFF);
			g.drawLine(fpixx,fpixy,fpixx,fpixy);
			if (n==firstLine)
			    g.drawLine(fpixx,fpixy,pixx,pixy);
		    }
		}

		// Reset after every run, so fpixx/fpixy capture the start of the next run drawn.
		fpixx=fpixy=pixx=pixy=0;

	    }
	}
    }

    /**
     * Makes this canvas the current screen and asks for a repaint.
     */
    public void start() {
	display.setCurrent(this);
	this.repaint();
    }

    /**
     * Stops the timer, so Flasher no longer runs.
     */
    public void destroy() {
	flashTimer.cancel();
    }

    /**
     * The target must already be marked by setValidMoves. The move is played on the real arrays,
     * every color-2 piece's reach is recomputed into a cleared valid, and the move is refused if
     * that reach covers the color-1 code-8 square; valid and both squares are restored before
     * returning.
     */
    public boolean validMove(int fx,int fy,int tx, int ty) {
	boolean savedValid[]=new boolean[64];
	if (valid[ty*8+tx]==false) return false;
	for (int m=0;m<64;m++) {
	    savedValid[m]=valid[m];
	    valid[m]=false;
	}

	int fop,foc,top,toc,k;
	fop=pieces[fy*8+fx];
	foc=colors[fy*8+fx];
	top=pieces[ty*8+tx];
	toc=colors[ty*8+tx];	
	k=0;

	// Execute move on the real table

	pieces[ty*8+tx]=pieces[fy*8+fx];
	colors[ty*8+tx]=colors[fy*8+fx];
	pieces[fy*8+fx]=0;
	colors[fy*8+fx]=0;

	// Check if Gazima is in valid fields
    
	for (int m=0;m<64;m++) {
	    if (pieces[m]==8 && colors[m]==1) k=m;
	    // valid was cleared first, so when valid[k] is read it holds only color 2's reach; k stays
	    // 0 if no color-1 code 8 is found.
	    if (colors[m]==2) setValidMoves(pieces[m],2,m%8,m/8);
	}

	// Invalid set if needed
    
	boolean kingAttacked=valid[k];

	// Recover
    
	for (int m=0;m<64;m++) valid[m]=savedValid[m];
	// Restoring in reverse leaves the board as it was before the trial.
	pieces[fy*8+fx]=fop;
	colors[fy*8+fx]=foc;
	pieces[ty*8+tx]=top;
	colors[ty*8+tx]=toc;	

	// Set validity according to threat
    
	if (kingAttacked) return false;
	else return valid[ty*8+tx];
    }

    /**
     * Arrow game actions move the cursor with wraparound (LEFT at column 0 goes to 7) and save the
     * old coordinate for paint to erase; FIRE selects. A repaint follows every key.
     */
    protected void keyPressed(int keyCode) {
	int action = this.getGameAction(keyCode);
	switch(action) {
	case Canvas.LEFT : 
	    lastCurX=curX;
	    --curX;
	    if (curX<0) curX=7;
	    break;
	case Canvas.RIGHT:
	    lastCurX=curX;
	    ++curX;
	    if (curX>7) curX=0;
	    break;
	case Canvas.UP:
	    lastCurY=curY;
	    --curY;
	    if (curY<0) curY=7;
	    break;
	case Canvas.DOWN:
	    lastCurY=curY;
	    ++curY;
	    if (curY>7) curY=0;
	    break;
	case Canvas.FIRE:
	    selectFigure();
	    break;
	}

	if (emulator) System.out.println("AKT:"+curX+","+curY+" S1:"+sel1X+","+sel1Y+" S2:"+sel2X+","+sel2Y+" V:"+valid[curY*8+curX]);

	this.repaint();
    }

    /**
     * Sends the board string and the last move to the server and reads the reply. It returns true
     * only on a MOVE reply; nextfr/nextto are then the reply squares, 0/0 means MATE, -1/-1 means
     * FAIL and -2/-2 means any exception; an IO failure also shows an error form whose Back returns
     * to the board.
     */
    public boolean getMove(String s) {

	boolean ret=false;
	// Precondition: moveList has at least one entry. For "E2-E4\n", s1 is "e2", s2 is "e4" and lm
	// is "e2e4".
	int lml=moveList.length();
	//"B2-B3"
	String s1=moveList.toString().substring(lml-6,lml-4).toLowerCase();
	String s2=moveList.toString().substring(lml-3,lml-1).toLowerCase();
	String lm=s1+s2;
	// The single character at lfig is the landing square's letter in the table string, so a
	// promoted piece is sent with its new code.
	String url_data=MOCHESITE+"?table="+s+"&"+protokol+"&move="+
		lm+
	    s.substring(lfig,lfig+1); 
	
	System.out.println(url_data);
	lfig=0;
	HttpConnection httpcon=null;
	InputStream is=null;
	try {
	    httpcon = (HttpConnection)Connector.open(url_data);
	    httpcon.setRequestMethod(HttpConnection.POST);
	    // The session value is sent as the whole Cookie header.
	    httpcon.setRequestProperty("Cookie",jSessionID);
	    is = httpcon.openInputStream();

	    int read;
	    pmsg="";
	    StringBuffer readbuffer = new StringBuffer();
	    while ((read = is.read()) != -1) {
		readbuffer.append((char)read);
	    }
	    
	    String in_data = readbuffer.toString();
	    System.out.println("INDATA:"+in_data+"*");
	    System.out.println("LEN:"+in_data.length());
	    // The first four characters select the reply kind. A MOVE reply carries four digits, row
	    // then column for from and to: "MOVE 1333" trims to "1333", giving nextfr 8*1+3=11 and
	    // nextto 8*3+3=27; any text after the digits is matched exactly against the three
	    // end-of-game strings.
	    if (in_data.substring(0,4).equals("MOVE")) {
		in_data = in_data.substring(4,in_data.length()).trim();
		nextfr = 8*Integer.parseInt(in_data.substring(0,1))+
		    Integer.parseInt(in_data.substring(1,2));
		nextto  = 8*Integer.parseInt(in_data.substring(2,3))+
		    Integer.parseInt(in_data.substring(3,4));
		String addInfo="";
		System.out.println("IN2:"+in_data);
		if (in_data.length()>4) {
		  addInfo=in_data.substring(4,in_data.length());
		  if (addInfo.equals("Black mates")) blackMates=true;
		  if (addInfo.equals("White mates")) whiteMates=true;
		  if (addInfo.equals("Stalemate")) whiteMates=blackMates=true;
		  System.out.println("ADDINFO:"+addInfo);
		}
		ret=true;
	    }
	    else if (in_data.substring(0,4).equals("MATE")) {
		nextfr = 0;
		nextto = 0;
		ret=false;
	    }
	    else if (in_data.substring(0,4).equals("FAIL")) {
		nextfr = -1;
		nextto = -1;
		ret=false;
	    }
	    return ret;
	} catch (IOException e) {
	    String eStr=e.toString();
	    Form err= new Form("Error!");
	    Command back = new Command("Back",Command.SCREEN,1);
	    err.append(eStr);
	    err.addCommand(back);
	    err.setCommandListener(new CommandListener() {
		public void commandAction(Command c, Displayable d) {firstPaint=true; display.setCurrent(MoCheCan.this);}
	    });
	    nextfr=-2;
	    nextto=-2;
	    display.setCurrent(err);
	} catch (Exception e) { 
	    pmsg=e.toString();
	    this.repaint();
	    this.serviceRepaints();
	    nextfr=-2;
	    nextto=-2;
	    System.out.println(e);
	    e.printStackTrace();
	} finally {
	    // Both resources are closed, and errors while closing are ignored.
	    try {if (is!=null) is.close(); if (httpcon!=null) httpcon.close();} catch (IOException e) {}
	}
	return ret;
    }
    
    /**
     * Builds 64 characters in row-major order, one letter per code, '.' for empty or unknown
     * codes, lower case for color 2. The starting board begins "bhfvkfhb" followed by eight 'g'.
     */
    public String makeTableString() {
	String b;
	StringBuffer s=new StringBuffer(64);
	for (int n=0;n<64;n++) {
	    switch (pieces[n]) {
	    case 1: b="G"; break;
	    case 3: b="H"; break;
	    case 4: b="B"; break;
	    case 5: b="F"; break;
	    case 7: b="V"; break;
	    case 8: b="K"; break;
	    default: b="."; break;
	    }
	    if (colors[n]==2) b=b.toLowerCase();
	    s.append(b);
	}
	System.out.println(s);
	return s.toString();
    }

    /**
     * Marks the squares the given code can reach from (px,py) for side; it only adds marks. Side 1
     * moves toward row 0 (s=-1), side 2 toward row 7.
     */
    public void setValidMoves(int figure, int side, int px, int py) {
	int x,y,s;
	switch (figure) {
	case 1:
	    // Gyalog
	    if (side==1) s=-1;
	    else s=1;
	    // Elso lepes kettot is lephet
	    if (colors[(py+s)*8+px]==0) valid[(py+s)*8+px]=true;
	    // A two-square step is allowed from the start row only when both squares ahead are empty.
	    if (((py==6&&side==1)||(py==1&&side==2)) &&
		colors[(py+2*s)*8+px]==0&&colors[(py+s)*8+px]==0) {
		    valid[(py+2*s)*8+px]=true;
	    }
	    // Utomat valham
	    if (px!=0) {
		System.out.println("C:"+side+":"+colors[(py+s)*8+px-1]);
		// 3-side is the opposite color, so diagonal steps are marked only onto an enemy piece.
		if (colors[(py+s)*8+px-1]==3-side) {
		    valid[(py+s)*8+px-1]=true;
		}
	    }
	    if (px!=7) {
		System.out.println("C:"+side+":"+colors[(py+s)*8+px+1]);
		if (colors[(py+s)*8+px+1]==3-side) {
		    valid[(py+s)*8+px+1]=true;
		}
	    }
	    break;
	case 3:
	    // Offsets in -2..2 with both nonzero and unequal magnitudes give exactly the eight
	    // L-shaped jumps; squares of the mover's own color are excluded.
	    for (x=-2;x<3;x++) {
		for (y=-2;y<3;y++) {
		    if (px+x>-1 && px+x<8 && py+y>-1 && py+y<8 &&
			Math.abs(x)!=Math.abs(y) && x!=0 && y != 0 &&
			colors[(py+y)*8+px+x]!=side) {
			valid[(py+y)*8+px+x]=true;
			System.out.println("Huszár X:"+(px+x)+" Y:"+(py+y));
		    }
		}
	    }
	    break;
	case 4:
	    // Bastya
	    setValidAxis(px,py,1,0,9,side);
	    setValidAxis(px,py,0,1,9,side);
	    break;
	case 5:
	    // Futó
	    setValidAxis(px,py,1,1,9,side);
	    break;
	case 7:
	    setValidAxis(px,py,1,1,9,side);
	    setValidAxis(px,py,1,0,9,side);
	    setValidAxis(px,py,0,1,9,side);
	    // Vezér
	    break;
	case 8:
	    // Király
	    setValidAxis(px,py,1,1,2,side);
	    setValidAxis(px,py,1,0,2,side);
	    setValidAxis(px,py,0,1,2,side);
	    // While sancVolt is false on row 7, castling to column 2 needs code 4 at square 56 with
	    // 57-59 empty, and to column 6 needs code 4 at 63 with 61-62 empty; either sets sancMost.
	    if (sancVolt==false && py==7) {
		if (pieces[7*8+0]==4&&pieces[7*8+1]==0
		    &&pieces[7*8+2]==0&&pieces[7*8+3]==0) {
			valid[7*8+2]=true;
			sancMost=true;
		    }
		if (pieces[7*8+7]==4&&pieces[7*8+6]==0
		    &&pieces[7*8+5]==0) {
			valid[7*8+6]=true;
			sancMost=true;
		    }
	    }
	    break;
	}
    }

    /**
     * Walks four mirrored directions, (vx,vy), (vx,-vy), (-vx,vy) and (-vx,-vy), for steps 1 to
     * range-1. Each direction marks empty squares and stops at the first occupied one, marking it
     * only if it holds the other color. For straight axes two directions coincide, and the loop
     * ends early once all four are blocked.
     */
    public void setValidAxis(int x, int y, int vx, int vy, int range, int side) {
	int xx,yy,d1,d2,d3,d4,s;
	d1=d2=d3=d4=1;
	for (s=1;s<range&&(d1+d2+d3+d4)!=0;s++) {
	    if (d1!=0&&x+s*vx<8&&y+s*vy<8) {
		xx=x+s*vx;
		yy=y+s*vy;
		if (colors[yy*8+xx]==
		    0) {
		    valid[yy*8+xx]=true;
		}
		else {
		    if (colors[yy*8+xx]!=side) valid[yy*8+xx]=true;
		    d1=0;
		}
	    }
	    if (d2!=0&&x+s*vx<8&&y-s*vy>-1) {
		xx=x+s*vx;
		yy=y-s*vy;
		if (colors[yy*8+xx]==0) {
		    valid[yy*8+xx]=true;
		}
		else {
		    if (colors[yy*8+xx]!=side) valid[yy*8+xx]=true;
		    d2=0;
		}
	    }
	    if (d3!=0&&x-s*vx>-1&&y+s*vy<8) {
		xx=x-s*vx;
		yy=y+s*vy;
		if (colors[yy*8+xx]
		    ==0) {
		    valid[yy*8+xx]=true;
		}
		else {
		    if (colors[yy*8+xx]!=side) valid[yy*8+xx]=true;
		    d3=0;
		}
	    }	
	    if (d4!=0&&x-s*vx>-1&&y-s*vy>-1) {
		xx=x-s*vx;
		yy=y-s*vy;
		if (colors[yy*8+xx]==0) {
		    valid[yy*8+xx]=true;
		}
		else {
		    if (colors[yy*8+xx]!=side) valid[yy*8+xx]=true;
		    d4=0;
		}
	    }
	}
    }

    /**
     * Appends a six-character entry such as "E2-E4\n", with rank 7-row+1: fromX 4, fromY 6 gives
     * "E2". paint and getMove depend on this fixed width.
     */
    public void registerMove(int fromX, int fromY, int toX, int toY) {
	moveList=moveList.append((char)(fromX+'A'));
	moveList=moveList.append((char)(7-fromY+'1'));
	moveList=moveList.append('-');
	moveList=moveList.append((char)(toX+'A'));
	moveList=moveList.append((char)(7-toY+'1'));
	moveList=moveList.append('\n');
    }

    public int row(int p) {
	return p / 8;
    }

    public int col(int p) {
	return p % 8;
    }
    protected void keyReleased(int keyCode) { }
    protected void keyRepeated(int keyCode) { }
    protected void pointerDragged(int x, int y) { }
    protected void pointerPressed(int x, int y) {
	// Taps inside the 8x8 board move the cursor there and select; taps on the move panel or the
	// status strip are ignored.
	if (x/cellSize<=7&&y/cellSize<=7) {
	    curX=x/cellSize;
	    curY=y/cellSize;
	    selectFigure();
	    this.repaint();
	    this.serviceRepaints();
	}

    }

    /**
     * Two-step selection: the first call picks a piece of the side to move and marks its targets;
     * the second picks a target, where the same square cancels and an invalid one drops only the
     * second pick.
     */
    public void selectFigure() {
	if (sel1X==-1&&sel2X==-1&&colors[curY*8+curX]==whoNext) {
	    sel1X=curX;
	    sel1Y=curY;
	    selx=curX;
	    sely=curY;
	    setValidMoves(pieces[sel1Y*8+sel1X],colors[sel1Y*8+sel1X],sel1X,sel1Y);
	    infoLine1= new StringBuffer("Your move: ");
	    infoLine1.append(fieldName(sel1Y,sel1X)+"-");
	    System.out.println("Starting flashTimer....");
	    startFlash();
	}
	else if (sel1X!=-1&&sel2X==-1) {
	    sel2X=curX;
	    sel2Y=curY;
	    selx=curX;
	    sely=curY;
	    if (sel1X==sel2X&&sel1Y==sel2Y) {
		sel2Y=sel2X=sel1Y=sel1X=sely=selx=-1;
		for (i=0;i<64;i++) valid[i]=false;
		infoLine1= new StringBuffer("Your move: ");
		return;
	    }
	    if (validMove(sel1X,sel1Y,sel2X,sel2Y)) {
		if (emulator) System.out.println("From:"+pieces[sel1Y*8+sel1X]+" To:"+pieces[sel2Y*8+sel2X]);
		// For castling the corner code-4 piece also moves (56 to 59 or 63 to 61), and firstPaint
		// forces a full redraw because squares other than from and to changed.
		if (sancMost && pieces[sel1Y*8+sel1X]==8 && Math.abs(sel2X-sel1X)>1) {
		    if (sel2X==2) {
			pieces[59]=4;
			colors[59]=1;
			pieces[56]=0;
			colors[56]=0;
		    }
		    if (sel2X==6) {
			pieces[61]=4;
			colors[61]=1;
			pieces[63]=0;
			colors[63]=0;
		    }
		    sancVolt=true;
		    sancMost=false;
		    firstPaint=true;
		}
		pieces[sel2Y*8+sel2X]=pieces[sel1Y*8+sel1X];
		colors[sel2Y*8+sel2X]=colors[sel1Y*8+sel1X];
		pieces[sel1Y*8+sel1X]=0;
		colors[sel1Y*8+sel1X]=0;
		lfig=sel2Y*8+sel2X;
		// Code 1 reaching row 0 becomes code 7.
		if (pieces[sel2Y*8+sel2X]==1&&sel2Y==0) pieces[sel2Y*8+sel2X]=7;
		sely=selx=-1;
		infoLine1.append(fieldName(sel2Y,sel2X));
		registerMove(sel1X,sel1Y,sel2X,sel2Y);
		sel2Y=sel2X=sel1Y=sel1X=-1;
		for (i=0;i<64;i++) valid[i]=false;
		// Flips 1 to 2, so the server exchange below runs.
		whoNext=3-whoNext;
	    }
	    else {
		sel2Y=sel2X=-1;
	    }

	    // This part handles the outgoing/incoming connection

	    if (whoNext==2) {
		stopFlash();
		infoLine1= new StringBuffer("Waiting for opponent...");
		
		// Only repaint here when not running on the emulator
		if (!emulator) {
		    this.repaint();
		    this.serviceRepaints();
		}
		// The table is built after the local move is applied.
		table=makeTableString();
		if (getMove(table)) {
		    // A color-2 code 8 moving more than one column castles: the code-4 piece moves 0 to 3
		    // or 7 to 5.
		    if (pieces[nextfr]==8&&Math.abs(nextto%8-nextfr%8)>1) {
			if (nextto%8==2) {
			    pieces[3]=4;
			    colors[3]=2;
			    pieces[0]=0;
			    colors[0]=0;
			}
			if (nextto%8==6) {
			    pieces[5]=4;
			    colors[5]=2;
			    pieces[7]=0;
			    colors[7]=0;
			}
			firstPaint=true;
		    }
		    // Promotion for the reply side: code 1 reaching row 7 becomes code 7 before it is
		    // moved.
		    if (pieces[nextfr]==1&&nextto/8==7) pieces[nextfr]=7;
		    pieces[nextto]=pieces[nextfr];
		    colors[nextto]=colors[nextfr];
		    pieces[nextfr]=0;
		    colors[nextfr]=0;
		    registerMove(nextfr%8,nextfr/8,nextto%8,nextto/8);
		    // The reply's destination becomes the highlighted square.
		    selx=nextto%8;
		    sely=nextto/8;
		    if (blackMates||whiteMates) 
			{			    
			    if (blackMates&&!whiteMates) {
				infoLine1= new StringBuffer("Black mates!");
				moveList=moveList.append("MATE!\n");
			    }
			    if (blackMates&&whiteMates) {
				infoLine1= new StringBuffer("Stalemate!");
				moveList=moveList.append("MATE!\n");
			    }
			    firstPaint=true;
			    this.repaint();
			    this.serviceRepaints();
			    mate=true;
			    whoNext=0;
			    
			}
		    else {
			infoLine1= new StringBuffer("Your move: ");
			infoLine2= new StringBuffer("");
			whoNext=1;
		    }
		}
		else  {
		    // A MATE reply clears the color of the color-2 code-8 square (its code stays), and
		    // sel1X/sel2X at -2 keep both selection branches from matching again.
		    if (nextto==0&&nextfr==0) {
			for (i=0;i<64;i++) {
			    if (pieces[i]==8&&colors[i]==2) {
				colors[i]=0;
				break;
			    }
			}
			mate=true;
			moveList=moveList.append("MATE!\n");
			sel1X=sel2X=-2;
			whoNext=0;
			infoLine1= new StringBuffer("Chessmate!");
		    }
		    if (nextto==-1&&nextfr==-1) {
			infoLine1= new StringBuffer("Server error! Retrying...");
		    }
		    if (nextto==-2&&nextfr==-2) {
			infoLine1= new StringBuffer("Network error! Retrying...");
		    }
		    // Clears highlight tracking so the next paint draws no stale outline.
		    lastCurY=lastCurX=sely=selx=-1;
		    this.repaint();
		    this.serviceRepaints();
		}
		// Flashing resumes after every exchange, whatever its outcome.
		startFlash();
	    }
	}
    }

    public String fieldName(int row, int col) {
	// Row 6, col 4 gives "E2".
	return new String(new char[] {(char)('A'+col), (char)('1'+(7-row))});
    }
    public void startFlash() {
        flashing=true;
    }
    public void stopFlash() {
        flashing=false;
    }
    protected void pointerReleased(int x, int y) { }
    /**
     * Timer task holding the canvas; on the timer thread it sets flashCall, which paint consumes,
     * and requests a repaint only while flashing is on.
     */
    public static class Flasher extends TimerTask {
	MoCheCan canvas;

	public Flasher(MoCheCan m) {
            canvas=m;
	}

	public void run() {
            if (canvas.flashing) {
		canvas.flashCall=true;
		canvas.repaint();
            }
	}
    }
}
