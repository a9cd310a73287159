/*
 * Runs a MIDP chess client's menus and talks to a game server over HTTP. The constructor builds
 * the lists, forms and alerts and shows the start menu. commandAction reacts to each screen; for
 * server work it fills url_data and action, sets keylock and starts a new Thread on run(). run
 * posts to url_data with the saved session cookie, reads the whole reply into in_data, then picks
 * a menu, list, alert or MoCheCan game canvas from action and the reply's five-character status
 * prefix. While the worker runs, keylock blocks input and the progr canvas shows an hourglass and
 * a bar driven by progx.
 */
package MoChe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MoChe_2 extends MIDlet	implements	CommandListener, Runnable
{

//======= DATA (AND SERVER) DEFINITIONS =============
String copyright;
/**
 * Base servlet address that every request URL starts with. The settings list swaps it for one of
 * two fixed addresses, and each MoCheCan receives the value current when it is built.
 */
String MOCHESITE="http://www.mobile-games.example:8080/game/servlet/MoCheServ";
/**
 * Session cookie kept as name=value. It stays null until the first reply in run supplies a
 * Set-Cookie header, and is then sent as a Cookie header on later requests and handed to MoCheCan.
 */
String jSessionID;
/**
 * Query suffix appended to the login, register and sendpass requests.
 */
String protokol="protokol=1.0&server=0";
Display display;
/**
 * Worker for the current request; each request branch creates a fresh Thread on this MIDlet.
 */
Thread thread=null;
/**
 * Complete request URL that run opens; it must be assigned before the thread is started.
 */
String url_data="";
/**
 * Raw text of the last reply, or the word error followed by the exception text after a failed
 * exchange in run.
 */
String in_data="";
/**
 * Scratch buffer, rebuilt for every entry while run formats the active-game list.
 */
StringBuffer in_dsb=new StringBuffer("");
MoCheCan canvas;
Ticker		waitTicker=new Ticker("Please wait ...");
/**
 * Raised before each worker thread starts and cleared in run's finally block; while it is set,
 * commandAction ignores every command.
 */
boolean keylock=false;
/**
 * False until the first startApp call, so the splash screen and image loading happen once per
 * MIDlet instance.
 */
boolean running=false;

//========= MENU DEFINITIONS ===========================================
Command com_about =		new Command( "About",Command.SCREEN,1 );
Command com_select =	new Command( "Select",Command.SCREEN,1 );
Command com_ok  =		new Command( "OK",Command.SCREEN,1 );
Command com_cancel =	new Command( "Cancel",Command.SCREEN,1 );
Command com_back =		new Command( "Back",Command.SCREEN,1 );
Command com_menu = 		new Command( "Menu",Command.SCREEN,1 );
Command com_exit =		new Command( "Exit",Command.SCREEN,1 );
List startMenu;
List settings;
List gameMenu;
List newGameMenu;
/**
 * Built in run from a GLI reply; gameidList below is filled in the same loop, so index i in both
 * lists refers to the same game.
 */
List gameList;
List gameidList;
List onlineList;
Form log_form;
Form reg_form;
Form startform;
Form sendpass_form;
Form moveList_form;
Form err_form;
Form progress;
Gauge prog;
Alert regalert;
Alert tempa;
Alert plsWait;
TextField username; // login
TextField password;
TextField regname;	//reg
TextField passname; // password
TextField regpass;
TextField regmail;
TextField regcountry;
TextField regage;
TextField regdevice;
TextBox   err;
TextBox wait_screen;
String user;
String pass;
String mail;
StringBuffer regalerttxt;
String currentuser;
String action;
/**
 * Game id string taken from gameidList for the getgame request, later parsed into the MoCheCan id.
 */
String loadGame;

//========= IMAGE DEFINITIONS ==========================================
Image image;
Image image2;
Image waitIcon;
Image img;
Image youTurn;
Image pcnw;
/**
 * Seven hourglass frames loaded in startApp and cycled by progr.paint.
 */
Image[] hourGlassSprite=new Image[7];

/**
 * Scratch holder for the selected index of whichever list fired the command.
 */
int x;
/**
 * Id of the game created by the last successful newgame reply.
 */
int gameid=0;

//========= CONSTRUCTOR ===============================================
// objects instantiated in constructor, other components
// are created only when they are needed
public MoChe_2()
{
		copyright="*";
		copyright="*";
		copyright="Thank you for decompiling MoChe! Ask for full sources at: sources@vendor.example";
		copyright="*";
		copyright="*";
 		display	= Display.getDisplay( this );
		// progress canvas listens to command events
		progressCanvas.addCommand(com_cancel);
		progressCanvas.addCommand(com_ok);
		progressCanvas.setCommandListener(this);
		//======== List MENU ====================================
		startMenu=new List("MObile CHEss", List.IMPLICIT );
  		startMenu.addCommand(com_about);
  		startMenu.addCommand(com_select);
  		startMenu.setCommandListener(this);
  		startMenu.append("Registered player", null );
  		startMenu.append("New player", null );
  		startMenu.append("Forgot password", null );
  		startMenu.append("Settings", null );
  		startMenu.append("Quit", null );
		gameMenu=new List("Select option:", List.IMPLICIT );
  		gameMenu.addCommand(com_back);
  		gameMenu.addCommand(com_select);
  		gameMenu.setCommandListener(this);
  		gameMenu.append("View figures off-play", null );
  		gameMenu.append("Check opponent", null );
  		gameMenu.append("Save game", null );
  		gameMenu.append("Load game", null );

		// Positions 0 to 2 start server requests; position 3 (Log out) falls to the else branch
		// and returns to startMenu.
		newGameMenu=new List("Select option:", List.IMPLICIT );
  		newGameMenu.addCommand(com_back);
  		newGameMenu.addCommand(com_select);
  		newGameMenu.setCommandListener(this);
  		newGameMenu.append("New MoChe game", null );
  		newGameMenu.append("New multiplayer game", null );
  		newGameMenu.append("View game status", null );
  		newGameMenu.append("Log out", null );

		//======= FORMS ======================
		username=	new TextField("Username: ",	null, 15, TextField.ANY);
		password=	new TextField("Password: ", 	null, 15, TextField.PASSWORD );
		log_form=	new Form("Login", new Item[] {username, password} );
  		log_form.addCommand(com_cancel);
  		log_form.addCommand(com_ok);
  		log_form.setCommandListener(this);

		regname=	new TextField("Username: ",	null, 15, TextField.ANY);
		regpass=	new TextField("Password: ", null, 15, TextField.PASSWORD );
		regmail=	new TextField("Valid e-mail: ",		null, 30, TextField.EMAILADDR );
		regcountry=	new TextField("Country: ", 	null, 15, TextField.ANY );
		regage	=	new TextField("Your age: ", null, 5, TextField.NUMERIC );
		regdevice=	new TextField("Your JAVA-device: ",null, 15, TextField.ANY );
		reg_form=	new Form("Registration", new Item[]
					{regname, regpass, regmail, regcountry, regage, regdevice}
					);
  		reg_form.addCommand(com_cancel);
  		reg_form.addCommand(com_ok);
  		reg_form.setCommandListener(this);

		passname=	new TextField("Username: ",	null, 15, TextField.ANY);
		sendpass_form=	new Form("Send password", new Item[]
					{passname}
					);
  		sendpass_form.addCommand(com_back);
  		sendpass_form.addCommand(com_ok);
  		sendpass_form.setCommandListener(this);

		// Entry order must match the index checks that set MOCHESITE in commandAction.
		settings=new List("Select server",	List.IMPLICIT );
  		settings.addCommand(com_select);
  		settings.setCommandListener(this);
  		settings.append("Extended-reality", null );
  		settings.append("Local NT-server", null );

		//======== Alerts ====================
		regalert=new Alert("Bad data");
		regalert.setType(AlertType.ERROR);
		// Gives the alert a listener, so dismissing it reaches commandAction with s==regalert,
		// which reopens reg_form.
		regalert.setCommandListener(this);
		regalerttxt=new StringBuffer("");
		regalert.setString(regalerttxt.toString());

		//======================= Please wait! (for LOADING) =====================================
		plsWait=new Alert("Please wait...");
		plsWait.setType(AlertType.INFO);
		plsWait.setTimeout(Alert.FOREVER);
		plsWait.setString("\nData exchange, please be patient!");

		prog = new Gauge( "Communication...", false, 60, 0 );
		progress = new Form("Accessing server...",new Item[] {prog});

		// ========= System WINDOWS ==================================
		wait_screen=new TextBox("Please wait...", "Connecting to server...", 30,TextField.ANY );
		wait_screen.setCommandListener( this );
		tempa=null;
		gameid=0;
 		// The splash alert shown by startApp without a next screen falls back to this start menu
 		// when it times out.
 		display.setCurrent( startMenu );
}
 //===================== once per session ============================
 public void startApp()
 				{                           // splash screen if not yet started
  				 if ( !this.running )
  				 		{
  				 		Alert logoScreen = new Alert( "MobileChess 1.0" );
  				 		logoScreen.setType( AlertType.INFO );
  				 		logoScreen.setTimeout( 1000 );                   // display for 1 second
  				 		String icon = "/MoChe/a008.png";              // splash icon
  				 		// All images load in one try block, so one failing resource skips every
  				 		// load after it.
  				 		try
  				 			{
  				 			image=Image.createImage(icon);
  				 			img=Image.createImage("/MoChe/about.png");
  				 			waitIcon=Image.createImage("/MoChe/waiting.png");
  				 			youTurn=Image.createImage("/MoChe/youturn.png");
  				 			pcnw=Image.createImage("/MoChe/pcnw.png");
  				 			logoScreen.setImage(image);
  				 			// Loads the frame files hg1 to hg7 into slots 0 to 6.
  				 			for (int i=0;i<7;i++)
  				 				{hourGlassSprite[i]=Image.createImage("/MoChe/hg"+(i+1)+".png");
  				 				}
  				 			}
  				 				catch (IOException x)
  								{
  				 				System.out.println(x.toString());
  								}
  				 		logoScreen.setString(null );                     // title only
  				 		// With no next displayable given, the alert returns to the screen current
  				 		// before it, which is startMenu.
  				 		display.setCurrent( logoScreen );
  				 		this.running=true;
   						}
  				 else {if (this.canvas!=null) {this.canvas.firstPaint=true; display.setCurrent( this.canvas);}}   	 // display canvas thereafter, if created
				}



//===================== reactionas for pasuing and restarting MIDlet (basically empty)============
public void pauseApp() {}
public void destroyApp(boolean unconditional) {}

boolean regok;

//======================= Command actions ==========================
public void commandAction( Command c, Displayable s ){
  // Input arriving while a request is running is dropped.
  if (keylock) return;	//accept no input if locked
  if (s==startMenu)
  {
  if (c==com_select)
  {
   x=startMenu.getSelectedIndex();
   if (x==0) // login
   {
   	  try{
  		// Opens the single-record credential store, creating it if it does not exist.
  		RecordStore database=RecordStore.openRecordStore("mocheuser", true);
  		// Seeds a default 30-byte record, so record 1 exists for the getRecord below.
  		if (database.getNumRecords()==0)
  		{database.addRecord("ar             111            ".getBytes(),0,30);}
  		String strdata= new String(database.getRecord(1));
  		// Record layout: characters 0 to 14 hold the username, 15 to 29 the password, each padded
  		// with spaces and trimmed here.
  		username.setString(strdata.substring(0,15).trim());
  		password.setString(strdata.substring(15,30).trim());
  		database.closeRecordStore();
  		display.setCurrent(log_form);
  		}
  	 	catch(Exception e)
 			{System.out.println(e);
			 e.printStackTrace();
 			 tempa=new Alert("Error!" );
 			 tempa.setString(e.toString());
 			 tempa.setTimeout(Alert.FOREVER);
 			 tempa.setType(AlertType.ERROR);
 			 // Shows the error over the current screen and returns to that screen after dismissal.
 			 display.setCurrent(tempa,display.getCurrent());
			}
   }
   if (x==1) //reg
   {
   	// Clears every field, so a new registration starts empty.
   	regname.setString("");
  	regpass.setString("");
  	regmail.setString("");
  	regcountry.setString("");
  	regage.setString("");
  	regdevice.setString("");
   	display.setCurrent(reg_form );
   }
   if (x==2) //forgot password
   {
   		passname.setString("");
    	display.setCurrent(sendpass_form );
   }
   if (x==3)
   {
    display.setCurrent(settings);
   }
   if (x==4)
   {
   	// Calls destroyApp itself before notifyDestroyed, because the platform does not call it when
   	// the MIDlet ends itself this way.
   	destroyApp(false);
   	this.notifyDestroyed();
   }
  }
  else if (c==com_about)
  {
  	showAbout(display);
  }
  }
  // from game menu
  if (s==newGameMenu)
  {
  if (c==com_select)
  {
   x=newGameMenu.getSelectedIndex();
   if (x==0)
   {
   	// Each request branch follows the same order: set url_data, clear in_data, set action, raise
   	// keylock, start the thread, then show progressCanvas. run reads these fields when it begins,
   	// so they must be set first.
   	in_data="";
    action="newgame";
  	url_data=MOCHESITE+"?action=newmochegame&username="+this.currentuser+"&opponent=DEFAULT";
  	thread=new Thread(this);
  	keylock=true;
  	thread.start();
  	display.setCurrent( progressCanvas );
   }
   else if (x==1)
   {
   	url_data=MOCHESITE+"?action=getonlinelist&username="+currentuser;
   	in_data="";
   	action="getonlinelist";
   	keylock=true;
  	thread=new Thread(this);
  	thread.start();
  	display.setCurrent( progressCanvas );
   }
   else if (x==2)
   {
   	url_data=MOCHESITE+"?action=gamelist&username="+currentuser;
   	in_data="";
   	action="gamelist";
   	keylock=true;
  	thread=new Thread(this);
  	thread.start();
  	display.setCurrent( progressCanvas );
   }
   else display.setCurrent( startMenu);
  }
  else display.setCurrent( startMenu);
  }
  //from loadgame
  if (s==gameList)
  {
  	if (c==com_select)
  	{
   		x=gameList.getSelectedIndex();
   		// Reads the id at the same index in the parallel gameidList.
   		loadGame=gameidList.getString(x);
   		System.out.println("Selected:"+loadGame);
  		url_data=MOCHESITE+"?action=getgame&gameid="+loadGame+"&username="+currentuser;
   		in_data="";
   		action="getgame";
  		thread=new Thread(this);
  		keylock=true;
  		thread.start();
  		display.setCurrent( progressCanvas );
    }
    else display.setCurrent( newGameMenu);
  }
  // ====== REGISTRATION results ========
  if (s==reg_form)
  {
  	if (c==com_ok)
  	{
  		regok=true;
  		regalerttxt=new StringBuffer("");
  		// Every check runs, and all failure messages are collected into one alert text rather than
  		// stopping at the first.
  		if (regname.getString().trim().length()==0) {regok=false;regalerttxt.append("Username is empty!\n");}
  		if (regpass.getString().trim().length()==0) {regok=false;regalerttxt.append("Password is empty!\n");}
  		// The e-mail passes when it is non-empty and contains both an @ and a dot.
  		if (regmail.getString().trim().length()==0
  			||regmail.getString().indexOf("@")==-1||regmail.getString().indexOf(".")==-1)
  			{regok=false;regalerttxt.append("Probably wrong e-mail address !\n");}
  		if (regcountry.getString().trim().length()==0) {regok=false;regalerttxt.append("Country name is empty!\n");}
  		if (regdevice.getString().trim().length()==0) {regok=false;regalerttxt.append("Device name is empty!\n");}
  		// Returns before any request is built, so bad data never reaches the server.
  		if (!regok)
  		{regalert.setString(regalerttxt.toString()); display.setCurrent( regalert ); return;}
  		// Password, e-mail, country and device go through urlEncode; the username and the numeric
  		// age field are appended as typed.
  		url_data=MOCHESITE+
  		"?action=register&username="+regname.getString()+
    	"&password="+urlEncode(regpass.getString())+
    	"&email="+urlEncode(regmail.getString())+
    	"&country="+urlEncode(regcountry.getString())+
    	"&javadev="+urlEncode(regdevice.getString())+
    	"&age="+regage.getString()+
    	"&"+protokol;
    	in_data="";
    	action="register";
    	keylock=true;
  		thread=new Thread(this);
  		thread.start();
  		display.setCurrent( progressCanvas ); // wait dialog
  	}
  	if (c==com_cancel)
  	{
    	display.setCurrent(startMenu );
  	}
  }
  if (s==regalert)
  {
    display.setCurrent(reg_form );
  }
  // ==== Forgot password
  if (s==sendpass_form)
  {
  	if (c==com_ok)
  	{ this.user=passname.getString();
  	  // Runs on the event thread without the worker, so the screen waits until the server answers
  	  // or the call fails.
  	  this.mail=moChePass(user);
  	  Alert passAlert;
   	  // Any failure in moChePass also comes back as error, so network trouble shows the same
   	  // unknown-username alert.
   	  if (mail.compareTo("error")==0)
   	  { passAlert= new Alert( "Error", "This USERNAME is not recognized as a registered Mobile Chess user.",null, AlertType.ERROR );  }
  	  else
  	  { passAlert= new Alert( "Sending mail","Your password is sent to your registered e-mail address: "+mail,null,AlertType.INFO);  }
  	  passAlert.setTimeout( Alert.FOREVER );
  	  display.setCurrent( passAlert );
  	}
  	else
  	{
    display.setCurrent(startMenu );
  	}
  }
  // Sets server
  if (s==settings&&c==com_select)
  {
   x=settings.getSelectedIndex();
   // Later requests and newly built canvases use the address chosen here; a canvas already open
   // keeps the one it received.
   if (x==0)
   {this.MOCHESITE="http://www.mobile-games.example:8080/game/servlet/MoCheServ"; }
   if (x==1)
   {this.MOCHESITE="http://localhost:8080/game/servlet/MoCheServ"; }
   System.out.println(this.MOCHESITE);
   display.setCurrent(startMenu);
  }
  // player list
  if (s==onlineList)
  {
    if (c==com_select)
    { x=onlineList.getSelectedIndex();
    in_data="";
    action="newgame";
    // The chosen row text is sent as the opponent name.
    url_data=MOCHESITE+"?action=newmochegame&username="+this.currentuser+"&opponent="+onlineList.getString(x);
    thread=new Thread(this);
    keylock=true;
    thread.start();
    display.setCurrent( progressCanvas );}
    else display.setCurrent(newGameMenu);
  }
  // login results
  if (s==log_form)
  {
  if (c==com_cancel)
  {
    display.setCurrent(startMenu);
  }
  else if (c==com_ok)
  {
  	//write it to DBASE
  	try{
  		RecordStore database=RecordStore.openRecordStore("mocheuser", true);
  		if (database.getNumRecords()==0)
  		{database.addRecord("ar             111            ".getBytes(),0,30);}
  		// Pads each field with 15 spaces and cuts it to 15 characters, e.g. ann becomes ann
  		// followed by 12 spaces, giving a 30-character record.
  		String strdata=	(username.getString()+"               ").substring(0,15) +
  						(password.getString()+"               ").substring(0,15);
  		// Overwrites record 1 in place, so the store keeps exactly one credential pair.
  		database.setRecord(1,strdata.getBytes(),0,30);
  		database.closeRecordStore();}
  	catch(Exception e)
 	{System.out.println(e);
	 e.printStackTrace();
 	 tempa=new Alert("Error!" );
 	 tempa.setString(e.toString());
 	 tempa.setTimeout(Alert.FOREVER);
 	 tempa.setType(AlertType.ERROR);
 	 display.setCurrent(tempa,display.getCurrent());
	}
  	// The catch above does not return, so the login request is sent even when saving the
  	// credentials failed.
  	url_data=	MOCHESITE+
  				"?action=login&username="+username.getString()+
  				"&password="+urlEncode(password.getString())+
  				"&"+protokol;
  	in_data="";
  	action="login";
  	keylock=true;
  	thread=new Thread(this);
  	thread.start();
  	progressCanvas.animate=true;
  	display.setCurrent( progressCanvas );
  	} // ok pressed
  } // login form
  if (s==canvas)
  {
  	if (c==com_exit)
  	{
  		// The game canvas is shut down before leaving it; a later game builds a new MoCheCan.
  		canvas.destroy();
  		display.setCurrent( newGameMenu);
  	}
  	if (c==com_menu)
  	{
  		display.setCurrent( gameMenu);
  	}
  }
  //======================== GAMEMENU ==========================
  if (s==gameMenu)
  {
  	if (c==com_select)
    {
    }
   if (c==com_back)
  	{
  		// Sets firstPaint before the canvas is shown again, as startApp does when resuming.
  		this.canvas.firstPaint=true;
  		display.setCurrent(canvas);
  	}
  }
}
//==================== password recovery: the server answers the user's e-mail, or "error" ==========================
public String moChePass(String u)
{
	HttpConnection httpcon=null;
	InputStream is=null;
	try {
	    // Sends the username as typed, with the protocol suffix, as a POST with no body.
	    httpcon = (HttpConnection)Connector.open(MOCHESITE+"?action=sendpass&username="+u+"&"+protokol);
	    httpcon.setRequestMethod(HttpConnection.POST);
	    if (jSessionID!=null) httpcon.setRequestProperty("Cookie",jSessionID);
	    is = httpcon.openInputStream();
	    int read;
	    StringBuffer readbuffer = new StringBuffer();
	    // Each byte becomes one char, so multi-byte characters in the reply are not combined.
	    while ((read = is.read()) != -1) {
		readbuffer.append((char)read);
	    }
	    return readbuffer.toString();
	} catch (Exception e) {
	    System.out.println(e);
	    // Every exception maps to the word error, which the caller treats as an unknown user.
	    return "error";
	} finally {
	    try {if (is!=null) is.close(); if (httpcon!=null) httpcon.close();} catch (IOException e) {}
	}
}

//==================== escapes a typed value for the URL query (UTF-8, %XX) ==========================
public static String urlEncode(String s)
{
	byte[] b;
	// UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls back to
	// its default encoding.
	try {b=s.getBytes("UTF-8");} catch (IOException e) {b=s.getBytes();}
	StringBuffer sb=new StringBuffer();
	for (int i=0;i<b.length;i++)
	{
		// Masks the signed byte to 0..255, e.g. byte -61 becomes 195.
		int ch=b[i]&0xFF;
		// ASCII letters and digits pass through unchanged; every other byte is escaped.
		if ((ch>='a'&&ch<='z')||(ch>='A'&&ch<='Z')||(ch>='0'&&ch<='9')) sb.append((char)ch);
		else sb.append('%').append(Integer.toHexString(0x100|ch).substring(1));
	}
	return sb.toString();
}

//===================== shows my about screen ============================
public void showAbout(Display d)
	{
  		Alert logoScreen = new Alert( "About MoChe" );
  		logoScreen.setTimeout( Alert.FOREVER ); // display indefinitely
  		logoScreen.setType(AlertType.INFO);
	  	String icon = "/MoChe/about.png";
	  	try
	  	{
  			Image img=Image.createImage(icon);
	  		logoScreen.setImage(img);
  		}
  		catch (IOException x)
  		{
  			System.out.println(x.toString());
  			// On a missing image the exception text is appended to startMenu as an extra entry.
  			startMenu.append(x.toString(), null );
  		}
	  	logoScreen.setString("Mobile Chess 0.9 beta\n"+
  			"by Sample Author (C) 2001.\n"+
  			"E-Mail: author@mail.example\n"+
  			"Distributed by Example Soft Ltd.\n"+
  			"http://www.mobile-games.example/game"				);
  		d.setCurrent( logoScreen );
	}
  	private class cmdLstnr implements CommandListener
  	{
  	public void commandAction( Command c, Displayable s )
	{
  	// Same input guard as the MIDlet's own commandAction.
  	if (keylock) return;
  	if (s==startMenu )
  	{
  		if( c == com_select )
  		{
  		}
  	}
  	}
	}

/**
 * Seconds elapsed in the current request, written by run and read and adjusted by progr.paint to
 * size the bar.
 */
int progx=1;

public void run()
{
InputStream     is      = null;
OutputStream    os      = null;
HttpConnection httpcon=null;
try{
	long start=System.currentTimeMillis();
	httpcon=(HttpConnection)Connector.open(url_data);
	System.out.println("URL:["+url_data+"]");
	// POST with an empty body; all parameters travel in the URL query.
	httpcon.setRequestMethod(httpcon.POST);
	if (jSessionID!=null)
 	{httpcon.setRequestProperty("Cookie",jSessionID);
 	 System.out.println("OLD:"+jSessionID);}
	// The output stream is opened and closed at once, so the request body stays empty.
	os=httpcon.openOutputStream();
	System.out.println("OutputStream OK");
	os.close();
	//========= Blocks until it gets a response from the server ==============
	// this is the actual request.
	is = httpcon.openInputStream();
	System.out.println("InputStream OK");
	// The cookie is captured only when none is held yet, so the first session lasts for the
	// MIDlet's lifetime.
	if (jSessionID==null)
 	{jSessionID=httpcon.getHeaderField("Set-Cookie");
 	// Keeps the text before the first semicolon, e.g. JSESSIONID=abc; Path=/game becomes
 	// JSESSIONID=abc.
 	jSessionID=jSessionID.substring(0,jSessionID.indexOf(';'));
 	 System.out.println("NEW:"+jSessionID);}
	StringBuffer readbuffer=new StringBuffer();
	// opx is the elapsed-seconds value at the last repaint, starting from whatever the previous
	// request left in progx.
	int read,opx=this.progx;
	while ((read=is.read())!=-1)
			{
			 readbuffer.append( (char)read);
			 // ====================== DISPLAY PROGRESS =========================
			 progx=(int)((System.currentTimeMillis()-start)/1000);
			 System.out.println("PAINT ELAPSED:"+progx+","+opx+", COND:"+(progx-opx>=2));
			 // Repaints at most once per two seconds: with opx 0, a byte at 2.3 s gives progx 2,
			 // repaints and sets opx to 2; the next repaint needs progx 4.
			 if (progx-opx>=2)
			 		{
			 		System.out.println("ELAPSED:"+(System.currentTimeMillis()-start)/1000);
			 		System.out.println("PROGX:"+progx+"  OPX:"+opx);
					this.progressCanvas.repaint();
					progressCanvas.dataRec=readbuffer.length();
					// serviceRepaints forces the queued paint to run now, while the reader thread
					// is still busy.
					this.progressCanvas.serviceRepaints();
					opx=progx;
			 		}
			}
	in_data=readbuffer.toString();
	// ======================== NEXT ACTION (depends on before action) ================
	progx=0;
	progressCanvas.animate=false;
	progressCanvas.sCurFrame=0;
	System.out.println("DATA:["+in_data+"]");
	System.out.println("Length:"+in_data.length());
	if (is        != null) is.close();
    if (httpcon        != null) httpcon.close();
    // Each branch checks the first five reply characters for its success code; anything else shows
    // an alert that leads to a fallback screen.
    if (action.equals("login"))
    {
    	//Login handling
    	if (in_data.substring(0,5).equals("LOG:1"))
    	{ currentuser=username.getString();
    	  if (in_data.length()>5)
    	  {tempa=new Alert("Message for you!" );
 		   // Any text after the five-character code is shown to the player before newGameMenu.
 		   tempa.setString(in_data.substring(5,in_data.length()));
 		   tempa.setTimeout(Alert.FOREVER);
 		   tempa.setType(AlertType.WARNING);
 		   display.setCurrent(tempa,newGameMenu);
    	   }
    	   else display.setCurrent( newGameMenu);
		}
    	else
   		{tempa=new Alert("Error!" );
 		 tempa.setString("Login failed!");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.ERROR);
 		 display.setCurrent(tempa,startMenu);
		}
    }
    //registration handling
    if (action.equals("register"))
    {
    	if (in_data.substring(0,5).equals("REG:1"))
    	{ currentuser=regname.getString();
    	  if (in_data.length()>5)
    	  {tempa=new Alert("Message for you!" );
 		   tempa.setString(in_data.substring(5,in_data.length()));
 		   tempa.setTimeout(Alert.FOREVER);
 		   tempa.setType(AlertType.INFO);
 		   display.setCurrent(tempa,newGameMenu);
    	   }
    	   else display.setCurrent( newGameMenu);
		}
    	else
   		{tempa=new Alert("Error!" );
 		 tempa.setString("Registration failed!");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.ERROR);
 		 display.setCurrent(tempa,startMenu);
		}
    }
    //============== online player list ================
    if (action.equals("getonlinelist"))
    {
    	String tmp="";
    	if (in_data.substring(0,5).equals("ONL:1"))
    	{ onlineList=new List("Online players", List.IMPLICIT );
  		onlineList.addCommand(com_back);
  		onlineList.addCommand(com_select);
  		onlineList.setCommandListener(this);
  		if (in_data.length()>5)
  		{
  		// 5-char header, then one 15-char name per player
  		for(int i=0;5+(i+1)*15<=in_data.length();i++)
    		{tmp=in_data.substring(5+i*15,5+(i+1)*15).trim();
    		 System.out.println("ONLINE:"+tmp);
    		 onlineList.append(tmp, null );}
    	}
    	display.setCurrent(onlineList);
    	}
    	else
   		{tempa=new Alert("Error!" );
 		 tempa.setString("Operation failed!");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.ERROR);;
 		 display.setCurrent(tempa,newGameMenu);
		}
    }
    //========================== OPEN EXISTING GAME ====================================
    if (action.equals("getgame"))
    {
    if (in_data.substring(0,5).equals("GGM:1"))
    	{ String table=in_data.substring(5,69);
    	String head=	in_data.substring(69,83);
    	String color=	in_data.substring(83,84);
    	String lastMoves=in_data.substring(84);
    	// loadGame must hold a decimal number; parseInt otherwise throws into the catch below.
    	canvas=new MoCheCan(display, MOCHESITE, Integer.parseInt(this.loadGame), this.jSessionID );
    	String ss;
    	int cc;
    	for (int i=0;i<64;i++)
    		{
    		 ss=table.substring(i,i+1);
    		 // A dot marks an empty square, with both piece and colour set to 0.
    		 if (ss.equals(".")) {this.canvas.pieces[i]=0; this.canvas.colors[i]=0;}
    		 else
    		 {
    		 // Uppercase letters give colour 1, lowercase give colour 2.
    		 if (ss.equals(ss.toUpperCase())) this.canvas.colors[i]=1;
    		 else this.canvas.colors[i]=2;
    		 // The letter is uppercased before the switch, so both colours share one mapping to
    		 // piece codes.
    		 cc=ss.toUpperCase().charAt(0);
    		
    		switch (cc)
    			{
    				case 'H':
        				this.canvas.pieces[i]=3;
        				break;
    				case 'F':
    					this.canvas.pieces[i]=5;
    					break;
    				case 'B':
    					this.canvas.pieces[i]=4;
    					break;
    				case 'V':
    					this.canvas.pieces[i]=7;
    					break;
    				case 'K':
    					this.canvas.pieces[i]=8;
    					break;
       				case 'G':
    					this.canvas.pieces[i]=1;
    					break;
              	// Any other character leaves an empty piece code while keeping the colour set
              	// above.
              	default:
    				this.canvas.pieces[i]=0;
    			}
    			}
    		}
    	// last moves: 4 chars each (from, to), newest at the end; at most 11 are listed
    	cc=lastMoves.length();
    	// Walks back from the end of the history, 4 characters at a time, taking at most 11 moves.
    	for (int i=0;i<11&&cc>i*4;i++)
    	 {ss=lastMoves.substring(cc-(i+1)*4,cc-i*4);
    	 System.out.println("SS:"+ss);
    	 // Each move is prepended as FROM-TO plus a newline, so e2e4e7e5 yields E2-E4 then E7-E5,
    	 // oldest at the top.
    	 this.canvas.moveList.insert(0,"\n").insert(0,ss.substring(2,4).toUpperCase()).insert(0,"-").insert(0,ss.substring(0,2).toUpperCase());
    	 System.out.println("CAN_MOVLST:"+this.canvas.moveList.toString());
    	 }
    	canvas.addCommand(com_exit);
  		canvas.setCommandListener(this);
  		// The canvas gets only the Exit command here; its commands are handled by this MIDlet's
  		// commandAction.
  		canvas.start();
    	}
    	else
   		{tempa=new Alert("Error!" );
 		 tempa.setString("Getting game data failed!");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.ERROR);
 		 display.setCurrent(tempa,newGameMenu);
		}
    }
    //==============CREATE CANVAS! ===================================
    if (action.equals("newgame"))
    {
    	if (in_data.substring(0,5).equals("NMG:1"))
    	{
    		System.out.println(in_data.substring(5,in_data.length()));
    		// The text after NMG:1 must be a decimal game id; anything else throws into the catch
    		// below.
    		gameid=Integer.parseInt(in_data.substring(5,in_data.length()));
    		canvas=new MoCheCan(display, MOCHESITE, gameid, this.jSessionID );
    		canvas.addCommand(com_exit);
  			canvas.setCommandListener(this);
  			canvas.start();
    	}
    	else
   		{tempa=new Alert("Error!" );
 		 tempa.setString("Starting new game failed!");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.ERROR);;
 		 display.setCurrent(tempa,newGameMenu);
		}
    }
    //============== Active game list =============
    if (action.equals("gamelist"))
    {
    	if (in_data.substring(0,5).equals("GLI:1"))
    	{ gameList=new List("Active games", List.IMPLICIT	);
  		gameidList=new List("GID",  List.IMPLICIT	);
  		gameList.addCommand(com_back);
  		gameList.addCommand(com_select);
  		gameList.setCommandListener(this);
  		String tmp="";
  		String playerColor="";
  		int prf=0;

  		// Each game is a 53-character record after the 5-character header; e.g. a 111-character
  		// reply holds two records.
  		for(int i=0;5+(i+1)*53<=in_data.length();i++)
    		{//1...20,21...40,41...46,47,48...53(CRCode)
    		prf=i*53;
    		//NICKa
    		in_dsb=new StringBuffer("");
    		tmp=in_data.substring(5+prf,25+prf).trim();
    		// The name DEFAULT is shown as MoChe.
    		if (tmp.equals("DEFAULT")) tmp="MoChe";
    		// The player is taken as white when listed first, black otherwise.
    		if (tmp.equals(currentuser))
    		{in_dsb.append("You vs. ");
    		 playerColor="W";
    		}
    		else
    			{in_dsb.append(tmp).append(" vs. ");
    		 	playerColor="B";
    			}
    		//NICKb
    		tmp=in_data.substring(25+prf,45+prf).trim();
    		if (tmp.equals("DEFAULT")) tmp="MoChe";
    		if (tmp.equals(currentuser)) in_dsb.append("You");
    		else in_dsb.append(tmp);
    		in_dsb.append("\n");
    		
    		//  move count
    		tmp=in_data.substring(45+prf,51+prf).trim();
    		in_dsb.append(tmp).append(" moves, ");
    		// whose turn
    		if (in_data.substring(51+prf,52+prf).equals("W")) tmp="WHITE";
    		else tmp="BLACK";
    		// Compares the first letter of WHITE or BLACK with playerColor to choose between the
    		// your-turn icon and the waiting icon.
    		if (tmp.substring(0,1).equals(playerColor)) { in_dsb.append("You turn!\n"); gameList.append(in_dsb.toString(), this.youTurn );}
    		else { in_dsb.append(tmp).append(" turns.\n"); gameList.append(in_dsb.toString(), this.waitIcon );}
    		System.out.println("GLIST:"+in_dsb.toString());
    		
    		// The 6-character game id goes to the parallel list at the same index as the visible
    		// entry.
    		gameidList.append(in_data.substring(52+prf,58+prf).trim(),null );
    		}
  		display.setCurrent(gameList);
  		}
    	else
   		{tempa=new Alert("Info." );
 		 tempa.setString("You have no pending games.\nBegin new game.");
 		 tempa.setTimeout(Alert.FOREVER);
 		 tempa.setType(AlertType.INFO);
 		 display.setCurrent(tempa,newGameMenu);
		}
    }
	}
	catch (Exception e)
	{
		// Network errors, short replies and number-parse failures all end here with a connection
		// alert and a return to startMenu.
		in_data="error"+e.toString();
		System.out.println(e);
		e.printStackTrace();
 		tempa=new Alert("Error!" );
 		tempa.setString("Connection failed!\n"+e.toString());
 		tempa.setTimeout(Alert.FOREVER);
 		tempa.setType(AlertType.ERROR);
 		display.setCurrent(tempa,startMenu);
	}
	finally
	{keylock=false;
	 try {if (is!=null) is.close(); if (httpcon!=null) httpcon.close();} catch (IOException e) {}}

}
// Download image from the specified URL
	public Image grabImage(String url)
	{
	    // Get image from specified URL
	    InputStream is        = null;
	    HttpConnection  hc        = null;
	    Image           imgg      = null;
	    try
	    {
	        // create the connection
	        hc = (HttpConnection)Connector.open(url);
	        // Only an HTTP 200 response is read; any other code returns null.
	        if (hc.getResponseCode() == HttpConnection.HTTP_OK)
	        {
	            // read the response and build an image from the raw bytes
	            is = hc.openInputStream();
	            // Relies on the Content-Length header; an unknown length of -1 makes the array
	            // allocation throw, which is caught, and null is returned.
	            int len = (int)hc.getLength();
	            // read in the bytes of the image
	            byte[] data = new byte[len];
	            // readFully blocks until exactly len bytes have arrived.
	            new DataInputStream(is).readFully(data);
	            imgg = Image.createImage(data, 0, len);
	        }
	    }
	    catch (Exception e) { System.out.println("IO Exception+"+e); }
	    finally
	    {
	        if (is != null) { try { is.close(); } catch (Exception e) {} }
	        if (hc != null) { try { hc.close(); } catch (Exception e) {} }
	    }
	    // null means the image could not be fetched or decoded.
	    return imgg; // return image
	}
	//--------------------- PROGRESS BAR ----------------------------------
	progr progressCanvas=new progr(this);
	public static class progr extends Canvas
	{
	    int sPosX, sPosY, sCurFrame;
	    Image[] sFrames;
	    /**
	     * Number of reply bytes received so far, set by run before the forced repaint.
	     */
	    int dataRec;
	    boolean animate;
	    private final MoChe_2 midlet;
	
	    public progr(MoChe_2 midlet)
	    {
	    	
	        super();
	        this.midlet=midlet;
	        sCurFrame = 0;
	        System.out.println("progr created.");
	    }
	
		public void paint(Graphics g) {
		System.out.println("PPP:Paint");
		System.out.println("CurFrame:"+sCurFrame);
		// The white background is cleared only on frame 0, so later frames draw over the previous
		// picture.
		if (sCurFrame==0)
			{g.setColor(255,255,255);
			 g.fillRect(0, 0, getWidth(), getHeight());
			 g.setColor(0,0,0);
			}
		// The post-increment advances the frame on every paint, and the modulo keeps the index
		// within the seven frames.
		g.drawImage(midlet.hourGlassSprite[(sCurFrame++)%7], 45, 50, g.TOP|g.LEFT);
		g.drawString("Please wait...", 0, 0, g.TOP|g.LEFT);
		// Once the bar would be wider than the canvas, its strip is blanked and progx is reduced
		// by the canvas width before drawing.
		if (midlet.progx*5>getWidth())
		{g.setColor(255,255,255);
		 g.fillRect(0,getHeight()-15, getWidth(), 10);
		 g.setColor(0,0,0);	
		 midlet.progx-=getWidth();
		 
		}
		// The bar grows 5 pixels per elapsed second, e.g. progx 4 draws a 20-pixel bar, 15 pixels
		// above the bottom edge.
		g.fillRect(0,getHeight()-15, midlet.progx*5, 10);
	    }
	    /**
	     * Restarts from frame 0, so the next paint clears the background.
	     */
	    void startAnimation() {sCurFrame = 0;animate = true;repaint();}
	}

	
	
	
	//--------------------- Animated sprite ------------------------------------------
	/**
	 * Canvas-based sprite with animation: shows a sequence of images
	 * in a loop at a given position on the Canvas.
	 */
	public static class Sprite extends Canvas implements Runnable {
        /*(int sPosX, sPosY, sCurFrame) Location of the sprite and current sequence.*/
        int sPosX, sPosY, sCurFrame;
        /*(Image[] sFrames) Images to be animated.*/
        Image[] sFrames;
        /*(Canvas sCanvas) Canvas to be repainted.*/
        Canvas sCanvas;
        /*(Timer spriteRefresh) A Java timer object to enable a refresh every half second.*/
        Timer spriteRefresh;
        /*(TimerTask spriteTimerTask) The timer task to execute.*/
        TimerTask spriteTimerTask;
        /*(boolean animate) == true → animate, == false → stop.*/
        boolean animate;
	    private final MoChe_2 midlet;
        /**
         * Initializes the sprite parameters.
         *
         * @param midlet Owning MIDlet.
         * @param x Initial x coordinate of sprite.
         * @param y Initial y coordinate of sprite.
         * @param im Array of images to be used for sprite animation.
         */
        public Sprite(MoChe_2 midlet, int x, int y, Image[] im)
        { super();
       	  this.midlet=midlet;
          // The timer starts immediately and repeats every 500 ms until cancelled.
          spriteRefresh = new Timer();
          spriteTimerTask = new SpriteTimerTask( midlet );
          /*TimerTask to be run every 0.5 second.*/
          spriteRefresh.schedule( spriteTimerTask , 0 , 500 );
          sPosX = x;
          sPosY = y;
          sFrames = im;
          sCurFrame = 0;
          animate = false;
          System.out.println("Sprite created.");
        }

        /*Paints the current frame of the sprite.*/
	    public void paint(Graphics g)
	    {
	    System.out.println("PPP:Paint");
	    System.out.println("Displayed:"+midlet.display.getCurrent());
	    // Paint background black
	    g.fillRect(0, 0, getWidth(), getHeight());
	    // Draws the current frame at the sprite position over the filled background.
	    g.drawImage(sFrames[sCurFrame], sPosX, sPosY, g.TOP|g.LEFT);
	    }

        /**
         * Displays the next image in each cycle.
         * Resets the frame count to 0 after the last frame is reached.
         * This gives the effect of animation.
         */
        public void run()
        {

        // Moves to the next frame and wraps the counter back to 0 after the seventh frame.
        if (sCurFrame++ > 6) sCurFrame = 0;
        repaint();
        serviceRepaints();
        }
        
}
	/**
	 * Timer task that steps the MIDlet's progressCanvas frame counter and forces a repaint on each
	 * tick.
	 */
	public static class SpriteTimerTask extends TimerTask {

		private final MoChe_2 midlet;
		
        public SpriteTimerTask( MoChe_2 midlet) {
        	super();
        	this.midlet=midlet;
        }

        public void run()
        {
 	    System.out.println("TimerTask RUN"); 	
 	    System.out.println("CurFrame:"+midlet.progressCanvas.sCurFrame);
        // The counter wraps to 0 after passing 6; progr.paint reduces it modulo 7, so every value
        // still selects a loaded frame.
        if (midlet.progressCanvas.sCurFrame ++ > 6) midlet.progressCanvas.sCurFrame = 0;
        midlet.progressCanvas.repaint();
        midlet.progressCanvas.serviceRepaints();
        }
    }
}
