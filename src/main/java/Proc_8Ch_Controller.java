/*
 * A Processing sketch that edits a value, a lower limit and an upper limit for eight servo
 * channels and sends the changes as short text commands over a serial port at 115200 baud. Mouse
 * handlers record the pointer, pick the target channel from its height and call edit methods,
 * which update the arrays, recompute the slider knob positions and queue commands through
 * usbPortWrite. draw() repaints only when drawFlag is set, and on two timers it sends the queued
 * text in chunks, repeats held-button actions and pings the controller. Channels work in pairs
 * 0-1, 2-3, 4-5 and 6-7 for enabling and sending. Most edit methods do nothing while no port is
 * open.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

// 8 Channel servo controller
// Sets value, lower and upper limit of each channel over a USB serial port

public class Proc_8Ch_Controller extends PApplet {

/**
 * Number of enabled channels; countChannels recomputes it and ClearChEn zeroes it.
 */
int Ch_Cnt = 0;

/**
 * JoyX0 and JoyX1 bound the slider track in pixels, a 496 pixel span that setXSlider maps values
 * onto and readXSlider maps back from.
 */
int JoyX0 = 316;                   // Joy (0) Left X value
int JoyX1 = 812;                   // Joy (0) Right X value
/**
 * Knob x position per channel; only indexes 0-7 are used by the loops and drawing.
 */
int JoyXval[]  = new int[10];      // Joy X horizontal value 
/**
 * mXD is set on a press as the gap between the mouse and the knob, so a drag moves the knob
 * without first jumping it to the pointer.
 */
int mXL, mYL, mXD, LastVal;        // Mouse XY Last Values, mouse Down offset, last limit value

int mB, mX, mY;                    // Mouse X & Y Cords, Mouse pressed button
int mON;                           // Mouse On flag - Coordinates..

/**
 * msgCOM is the port status shown on screen, msgTx the last command built (prefixed ">" once
 * queued) and msgRx the start of the last received line.
 */
String msgCOM = "None";      
String msgTx = ".";
String msgRx = ".";
String msgCh = "0";

/**
 * Help$ is rebuilt on each mouse move; HelpLast$ lets Help_Message request a repaint only when the
 * text changes.
 */
String Help$   = "";
String HelpLast$ = "";

String Released$ = "10/02/2025";

/**
 * Values default to 0..255, and the limit methods keep servoVLL below servoVUL so the division in
 * setXSlider is never by zero.
 */
int[]   servoVal = new int[10];    // Array of servo values
int[]   servoVLL = new int[10];    // Servo Lower Limits
int[]   servoVUL = new int[10];    // Servo Upper Limits

/**
 * At most WiFiPW characters leave per WiFiInt tick, so about 64 characters every 90 ms.
 */
int     WiFiInt = 90;             // WiFi update interval (ms)
int     WiFiPW = 64;               // WiFi Packet Width (chars size per update)

int     Freq = 50;                 // PWM Frequency
/**
 * 1 while a port is open; it gates most edit methods and the drawing of channel values, limits and
 * knobs.
 */
int     comFlag = 0;               // USB Port Flag
/**
 * draw() repaints the whole screen only while this is nonzero and then clears it, so every change
 * that should show sets it to 1.
 */
int     drawFlag = 1;              // Draw Re-Draw Flag
int     keyDwn = 0;
/**
 * Counts 20 ms timer ticks. A press sets 25, so the first repeat comes after about 500 ms, and
 * each later repeat after 5 ticks, about 100 ms.
 */
int     mDwn   = 0;                // Mouse held down repeat counter
boolean keySHIFT = false;
                                   // Servo Sliders
int sliderDwn = 0;

 /**
  * Chosen from the pointer height in mouseMoved; every edit method acts on this channel.
  */
 int     servoTgt = 0;  // The current target servo (0-7)
 /**
  * Value before the last change; readXSlider compares against it to skip sending when a drag
  * leaves the value unchanged.
  */
 int     servoLast = 0;
 /**
  * servoLL and servoUL are the absolute bounds for the limits; a right click on a limit field
  * resets it to these.
  */
 int     servoLL = 0; // LL 
 int     servoUL = 255; // UL.
                                   //
boolean AngMode = false;
/**
 * Counts down once per 20 ms tick; when it drops below 1 a "#" is sent and it reloads to 50, so a
 * ping goes out about once a second while a port is open.
 */
int     Ping   = 0;                // Ping commands etc 

 /**
  * The text colour used by drawTxtField and drawTxtCtrField; callers that change it set it back to
  * 0 afterwards.
  */
 int    TR = 0;                    // Text Fg color Red
 int    TG = 0;                    // Text Fg color Green
 int    TB = 0;                    // Text Fg color Blue 

 int    BR = 255;                    // Text Bg color Red
 int    BG = 255;                    // Text Bg color Green
 int    BB = 255;                    // Text Bg color Blue 

 /**
  * serialEvent pushes this to 10 ms after each received chunk, so queued output waits while data
  * is arriving.
  */
 int    nextWiFims = 0;             // Timestamp for next serial send.   
 int    interval = 20;              // Millisecond interval of the repeat timer.
 int    nextMillis = 0;             // Timestamp for next delay to end.
 String Rx$ = "";

 /**
  * serialEvent treats this character code as the end of a received line.
  */
 int  LF = 10;                      //  Line feed char

 /**
  * Enable flags; value and limit changes are queued only for enabled channels, and toggleChEn
  * keeps each pair equal.
  */
 boolean Ch_En[] = new boolean[10];   //  Channel Enable Array *** 
 int comPnt = -1;                    //  Current index in the COM port list, -1 before the first
 int comListLength = 0;              //  The number of ports in a list.
 String comName = "";                //  Current name

 /**
  * Assigned only by a successful getCOMPort; code that writes to it checks comFlag first.
  */
 Serial usbPort;
 String usbMsg = "";                 //  The received message buffer
 /**
  * usbPortWrite appends to this and usbPortOp drains it in WiFiPW-sized chunks.
  */
 String usbBuff = "";                //  The transmit message buffer
 int    usbLen = 0;                  //  The length of the tx message

 /**
  * Received chunks build up here until a line feed arrives; it is then handled and emptied.
  */
 String data = "";                   //  Received data buffer from serial
 boolean data_loaded = false;
 int    index = 0;
 int    memState;
 int    speedTQ = 0;

 String CR = "\r\n";
 String CopyData = "";


 /**
  * Drawn as the background on every repaint; Processing's background(PImage) requires it to match
  * the 1070x592 window.
  */
 PImage img;

public void setup()
 {  mON = 0;
    // Defaults must be in place before setXSlider computes knob positions from them.
    LoadDefArrays();
    ClearChEn();
    img = loadImage("8-Channel Controller.png");
    textSize(15);
    // comPnt starts at -1, so the first call opens the first listed port.
    getCOMPort();
    println("Ready!");
    // Queued only if a port opened; usbPortWrite discards it otherwise.
    sendExpRq();
    // With the defaults of value 255 and limits 0..255 every knob lands at the right end, 316 +
    // 255*496/255 = 812.
    setXSlider();
 }

//  Click functions for buttons etc
//

public void drawBlankouts()
 {
  stroke(255, 255, 255);
  strokeWeight(1);
  fill(255, 255, 255);
  rect(438,7,336,38);
 }

/**
 * keyCode is checked for Shift only, while keyDwn is set by any key.
 */
public void keyPressed()
 {
    keyDwn = 1;
    // Shift held while clicking the +/- buttons changes the step from 1 to 5.
    if (keyCode == SHIFT) {keySHIFT = true;}
 }
/**
 * Any key release clears keySHIFT, so releasing another key while Shift is held ends the step of
 * 5.
 */
public void keyReleased()
 {  keyDwn = 0;   
    keySHIFT = false;
 }

 
/**
 * Processing calls this instead of mouseMoved while a button is held, so servoTgt stays on the
 * channel that was pressed for the whole drag.
 */
public void mouseDragged() {
    mX = mouseX;
    mY = mouseY;
    if (sliderDwn > 0) {
       readXSlider(servoTgt);
    }
}

/**
 * Called from draw's 20 ms timer while mDwn runs, using the coordinates of the press, so holding a
 * +/- button keeps stepping.
 */
public void mouseDown()
 {  // Repeated action while the mouse is held down
 // A slider drag is handled by mouseDragged, so repeats are suppressed.
 if (sliderDwn==1) {return;}
 // && binds tighter than ||, so this tests two separate vertical bands.
 if ((mY>= 96) && (mY<=470) || (mY>=521) && (mY<=612))
	{

     // Reached about 1 s after a press on the enable strip, since mousePressed sets mDwn to 50: 50
     // ticks of 20 ms. It then copies that channel's enable state to all channels, and mDwn=0
     // stops further repeats.
     if (mX<=74) {SetChEn();mDwn=0;}

     if ((mX>=279) && (mX<=299)) {decXSlider();}
     if ((mX>=828) && (mX<=849)) {incXSlider();}

     if ((mX>=172) && (mX<=190)) {setLLValDwn(); }
     if ((mX>=255) && (mX<=273)) {setLLValUp();  }

     if ((mX>=856) && (mX<=874)) {setULValDwn(); }
     if ((mX>=940) && (mX<=957)) {setULValUp();  }
   }
}


/**
 * Hovering selects the target channel, so the channel row under the pointer is the one a later
 * click edits.
 */
public void mouseMoved() 
 {  
     mX = mouseX;
     mY = mouseY;
     Help_Message();
     // With the crosshair on, each move forces a full repaint so the previous crosshair lines are
     // erased.
     if (mON > 0) {drawFlag = 1;}
	 if ((mY>= 96) && (mY<=470)){
		// The 374 pixel band splits into eight rows of about 47 pixels. For example mY=200 gives
		// 104*8/374 = 2, and mY=470 gives 8, which the clamp turns into 7.
		servoTgt = (mY-96)*8/374;
		if (servoTgt<0) {servoTgt = 0;}
		if (servoTgt>7) {servoTgt = 7;}
	 }

}


 public void mousePressed()
 {  mX = mouseX;
    mY = mouseY;
    mB = mouseButton;
    // Arms the held-button repeat to start after 25 ticks, about 500 ms.
    mDwn = 25;  
    
    cursor(HAND);
    
    // Toggle coordinates ON/OFF
    if ((mX<18) && (mY<18))
      {    if (mON < 1) {
	         // Turning the crosshair on needs no repaint, but turning it off does, to clear the
	         // lines left on screen.
	         mON = 1;
	       } else {
              mON = 0; 
              drawFlag = 1;
          }
      }
	  // The RESET button area.
	  if ((mY>=25) && (mY<=66) && (mX>=954) && (mX<=1040)) {
       sendRESET();
	  }
      
	  // Each x band in the channel rows is a different control for servoTgt.
	  if ((mY>= 96) && (mY<=470))			    // Channel Area...
	    {  
	      // Toggles the enable, then lengthens the hold delay to 50 ticks so that holding about a
	      // second applies the state to all channels through mouseDown.
	      if (mX<=73) {toggleChEn(); mDwn=50;} 
		    if ((mX>=173) && (mX<=190)) {setLLValDwn();   }
		    if ((mX>=256) && (mX<=273)) {setLLValUp(); }
		    if ((mX>=278) && (mX<=298)) {decXSlider();}
		    if ((mX>=829) && (mX<=849)) {incXSlider();}
		    // For example, with the knob at 564 and a click at 600, mXD is 36, so readXSlider
		    // gives 600-36 = 564 and the value does not jump on the press.
		    if ((mX>298) && (mX<829)) 
		        {sliderDwn=1; mXD = mX-JoyXval[servoTgt]; readXSlider(servoTgt);}
		    if ((mX>=856) && (mX<=873)) {setULValDwn();}
		    if ((mX>=940) && (mX<=956)) {setULValUp();}
		    // setLL and setUL read mB: a left click copies the current value into the limit, and a
		    // right click resets it.
		    if ((mX>190) && (mX<256)) {setLL();}
		    if ((mX>873) && (mX<940)) {setUL();}
		  }
		  // COM Port Connect / Disconnect 
	      if ((mX>=131) && (mX<=222) && (mY>=492) && (mY<=524)) {
            // Left connects to the next port in the list; right disconnects.
            if (mouseButton == LEFT) {getCOMPort();} 
            else if (mouseButton == RIGHT) { closeCOMPort(); } 
       } 
 }              

/**
 * Ends both held-button repeats and any slider drag.
 */
public void mouseReleased()
  {  mX = mouseX; 
     mY = mouseY;
     cursor(ARROW);
     mDwn = 0;
     sliderDwn = 0;
  }

//   Main Functions
//
public void serialEvent(Serial usbPort)
 { 
   // Processing calls serialEvent as data arrives; partial lines are kept in data until a line
   // feed.
   int RxLF;
    
   // Resets the next send time to 10 ms from now, holding outgoing chunks back while input is
   // arriving.
   nextWiFims = millis() + 10;
   
   Rx$ = usbPort.readString();

   print(Rx$);

   data += Rx$;               // Add to string buffer    
   // String.indexOf(int) looks for the character with code 10.
   RxLF = data.indexOf(LF);  // Look for a LF char !
   
   if (RxLF >= 0) // Waiting for a LF before processing the data.
    {
     // Lines starting with # are status replies; they are trimmed and not shown.
     if (data.indexOf("#") == 0) 		// Status message
      { data = trim(data); 
        if (data.indexOf("F") == 1) { };
      }
     // default is a string....
     else if ((data.indexOf("R")!=1) && (data.indexOf("U")!=1))
       {
          // Other lines are shown unless their second character is R or U, cut to the first 20
          // characters.
          msgRx = data;
          if (data.length()>20) { msgRx = data.substring(0,20); }
       }

     // The whole buffer is emptied, including anything received after the line feed in the same
     // chunk.
     data = "";
     drawFlag=1;
    }
}

 public void  getCOMPort()
  {  if (comFlag>0){closeCOMPort();delay(100);}
     comListLength = Serial.list().length;	 // Actual Count of COM ports attached!
	   if (comListLength > 0) 
	    {  comPnt++;                                // Point to NEXT port
	       if (comPnt >= comListLength) { comPnt=0;} // Wrap to start
	       comName = Serial.list()[comPnt];          // Get Name
		     println(comName);

		     try
			    {  usbPort = new Serial(this, comName, 115200);
				     comFlag = 1;
                     msgCOM  = comName;
                     msgTx = "USB Connected";  
                     println(msgTx);
                     }
		     catch (Exception e) {
			    	comFlag = 0;
			    	msgCOM  = "-Error-";
		         }	
	    } else {	//  =If No Port
                 // With no ports listed, comPnt is left as it was.
                 comFlag = 0;
                 msgCOM = "- NA -";
                }
    drawFlag = 1;  
  }

 public void  closeCOMPort()
  {  if (comFlag>0) 	
      { 
        // Pending input is dropped before the port is stopped.
        usbPort.clear(); 
        usbPort.stop();
        comFlag = 0; 
     	  msgCOM = "----";
        drawFlag = 1; 
        msgTx = "COM Port Closed";  
        println(msgTx);

        // Enable flags are cleared on disconnect, while values and limits are kept.
        ClearChEn();

      }
  }
@Override
public void exit()
{
  // Written straight to the port, bypassing usbBuff, since the timer that drains the buffer will
  // not run again; the 20 ms delay gives the write time to go out.
  if (comFlag>0) { usbPort.write("XX.");}
  delay(20);
  super.exit();
}

public void centreJoyX() {
   servoVal[servoTgt] = servoVLL[servoTgt] 
      + ((servoVUL[servoTgt] - servoVLL[servoTgt]) / 2);
		setSliderX();
		drawFlag =1;
	
}
public void centreServo()
{
  centreJoyX();
  servoLast = servoVal[servoTgt];
  msgTx = "PV"+str(servoVal[servoTgt])+".";
  usbPortWrite(msgTx);
  
}

/**
 * Does nothing while no port is open. For example, enabling channel 3 also enables channel 2 and
 * queues "PT3.PV<v3>.PT2.PV<v2>.".
 */
public void toggleChEn() {
  if (comFlag<1) {return;}
  Ch_En[servoTgt] = ! Ch_En[servoTgt];

  if (servoTgt==0) {Ch_En[1] = Ch_En[servoTgt]; }
  if (servoTgt==1) {Ch_En[0] = Ch_En[servoTgt]; }
  if (servoTgt==2) {Ch_En[3] = Ch_En[servoTgt]; }
  if (servoTgt==3) {Ch_En[2] = Ch_En[servoTgt]; }
  if (servoTgt==4) {Ch_En[5] = Ch_En[servoTgt]; }
  if (servoTgt==5) {Ch_En[4] = Ch_En[servoTgt]; }
  if (servoTgt==6) {Ch_En[7] = Ch_En[servoTgt]; }
  if (servoTgt==7) {Ch_En[6] = Ch_En[servoTgt]; }

  sendServoVal();

  countChannels();
  drawFlag = 1;
}

/**
 * Does nothing while no port is open. sendServoVal reads servoTgt, so servoTgt is stepped through
 * 0..7 here and restored at the end.
 */
public void SetChEn() {
  if (comFlag<1) {return;}
  // Set channel as per current
  int tgt0 = servoTgt;
  servoTgt = 0;
  while (servoTgt<8) {
    Ch_En[servoTgt] = Ch_En[tgt0];
    // When the state copied is enabled, each pair's values go out twice, once for each member as
    // target.
    sendServoVal();
    servoTgt++;
  }
  servoTgt = tgt0;
  drawFlag = 1;

  countChannels();

}


/**
 * Only the eight channels shown are cleared.
 */
public void ClearChEn() {
 for (int i=0; i<8; i++) {
   Ch_En[i] = false;
 }
 Ch_Cnt = 0;
}

public void countChannels() {
  Ch_Cnt = 0;
  for (int i=0; i<8; i++) {
    if (Ch_En[i]) {Ch_Cnt++;}
  } 
}

/**
 * A value of 255 with limits 0..255 puts each channel at the top of its range.
 */
public void LoadDefArrays() {
 for (int i=0; i<8; i++) {
   servoVal[i] = 255;
   servoVLL[i] = 0;
   servoVUL[i] = 255;
 }
}

public void sendButton(String zS) {
  if (comFlag<1) {return;}
  msgTx = zS;
  usbPortWrite(msgTx);
  drawFlag = 1;
}

/**
 * Not gated by comFlag; without a port, usbPortWrite clears the buffer instead of queuing.
 */
public void sendExpRq() {
  msgTx = "SE.";
  usbPortWrite(msgTx);
  drawFlag = 1;
}

/**
 * Local values, limits, enables and knob positions are reset before "!" is queued, so the screen
 * matches even with no port.
 */
public void sendRESET() {
  ClearChEn();
  LoadDefArrays();
  setXSlider();
  msgTx = "!";
  usbPortWrite(msgTx);
  drawFlag = 1;
}

/**
 * Queues "PT<channel>." and "PV<value>." for the target and then for its partner, the channel
 * index with the lowest bit flipped. For example target 4 with values 100 and 200 gives
 * "PT4.PV100.PT5.PV200.".
 */
public void sendServoVal() {
  servoLast = servoVal[servoTgt];
  int zTgt = 0;     // Paired channel of the target
  if (servoTgt==0) {zTgt = 1;}
  if (servoTgt==1) {zTgt = 0;}
  if (servoTgt==2) {zTgt = 3;}
  if (servoTgt==3) {zTgt = 2;}
  if (servoTgt==4) {zTgt = 5;}
  if (servoTgt==5) {zTgt = 4;}
  if (servoTgt==6) {zTgt = 7;}
  if (servoTgt==7) {zTgt = 6;}
  msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";
  msgTx += "PT"+str(zTgt)+"."+"PV"+str(servoVal[zTgt])+".";
  // Queued only for an enabled target; the ">" prefix marks in the Tx field that the text was
  // queued.
  if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
  drawFlag = 1;
}



/**
 * The port status is drawn in red while the port is closed.
 */
public void drawCOMMsg()		    // COM port name, red when disconnected
{  if (comFlag<1) {TR = 255;}
   drawTxtCtrField(msgCOM,176,502); 
   TR = 0;
}
public void drawRxMsg() { drawTxtField("                                                 ",294,637);
                   // The grey box behind the text is sized to the new text only.
                   drawTxtField(msgRx,  294,502); 
                 }

public void drawTxMsg() { drawTxtField("                                             ",613,637);
                   drawTxtField(msgTx,613,502); 
                 }

public void drawHelp() { 
	               // Help text is drawn in blue, and TB is set back so the other fields keep black
	               // text.
	               TR = 0; TG=0; TB=255;
                   drawTxtCtrField(Help$,482,540); 
                   TB = 0;
                 }


/**
 * Draws a grey box 8 pixels wider than the text with the text inset by 4, its baseline 12 pixels
 * below Y.
 */
public void drawTxtField(String M, int X, int Y)
 {  stroke(242, 242, 242);
  	fill(242, 242, 242);
  	rect(X, Y, 8+textWidth(M), 14);
    fill(TR, TG, TB);
    text(M, X+4, Y+12);
 }


public void drawTxtCtrField(String M, int X, int Y)
 {  
 	 // Shifts X left by half the text width so the text is centred. For example, text 30 pixels
 	 // wide at X=222 starts at 207.
 	 X = X-(int)(textWidth(M)/2);
   stroke(BR, BG, BB);
  	fill(BR, BG, BB);
  	rect(X, Y, textWidth(M), 15);
    fill(TR, TG, TB);
    text(M, X, Y+12);
  }


// Mouse Pointers etc...
public void drawMouseXY() 
 {	if ((mX!=mXL) || (mY!=mYL)) 
	{ stroke(255, 0, 0, 128); strokeWeight(1); 
			// The crosshair spans the full window in both directions.
			line(0, mY, 1069, mY);
			line(mX, 0, mX, 719);
			int zX;
			// The coordinate label moves to the other side of the pointer past the window's middle
			// so it stays on screen.
			if (mX>535) {zX = mX-70;} else {zX = mX+6;}
			int zY;
			if (mY>360) {zY = mY-38;} else {zY = mY+8;}
			stroke(0, 0, 0); 
			fill(255, 255, 255); rect(zX,zY,64,30);
			fill(0, 0, 0); 
  			text("X="+mX, zX+4, zY+14); text("Y="+mY, zX+4, zY+28);
			// Drawing again only after the pointer moves avoids piling up translucent lines.
			mXL = mX; mYL = mY;
	}
 }

public void settings() {
  // Outside the Processing editor, size() has to be called in settings() rather than setup().
  size(1070, 592);
  }

 //    Interval Checks every frame and immediate action for those
//
public void draw()
 {
   // The background is drawn first because it erases everything; the fields and knobs are then
   // drawn on top.
   if (drawFlag > 0)
    { background(img);
	    drawChEn();
      drawServoVal();
      drawLLMsg();drawULMsg();
      drawJoyX();
      drawCOMMsg();
      drawRxMsg();
      drawTxMsg();
      drawHelp();
      drawFlag = 0;
	  }
     // Drawn every frame after the repaint, so it stays on top of the fields.
     if (mON > 0) { drawMouseXY(); }

  // Interval controlled items  

  if (millis() >= nextWiFims) 		// Delayed processing Serial.
    { nextWiFims += WiFiInt;
      // Adding the interval keeps a steady cadence, but if the schedule has fallen behind it
      // restarts from now. For example, with nextWiFims 1000 and millis 1300, 1090 is still past,
      // so it becomes 1390.
      if (nextWiFims < millis()) { nextWiFims = millis() + WiFiInt; }
      // With no port the queue is discarded instead of sent.
      if (comFlag>0)  {usbPortOp(); } else {usbBuff="";}
     }

  if (millis() >= nextMillis)
     {
       nextMillis += interval;
       if (nextMillis < millis()) { nextMillis = millis() + interval; }
       
       //*** Item for multiple events ***
       if (mDwn > 0) {mDwn--;
                            // When the countdown reaches 0, it reloads to 5 and one repeat runs,
                            // so repeats come every 5 ticks.
                            if (mDwn<1) {mDwn=5;mouseDown();}
                     }
       Ping--;
       if (Ping<1)    // Ping Controller
         {Ping = 50;
          // The ping is written directly, not queued through usbBuff.
          if (comFlag>0) { usbPort.write("#");}
         }
     
     }
 }
                 
public void usbPortWrite(String zmsg)
 {
   // A closed port empties the whole queue, not just this message.
   if (comFlag>0) {usbBuff += zmsg; } else {usbBuff=""; }  
 }

public void usbPortOp()
 {  usbLen = usbBuff.length();
    if (usbLen<1) {return;}
    // For example, 150 queued characters go out as 64, then 64, then 22 over three ticks, about
    // 270 ms at the 90 ms interval.
    if (usbLen <= WiFiPW) { usbPort.write(usbBuff); usbBuff = ""; usbLen = 0; }
    else {usbPort.write(usbBuff.substring(0,WiFiPW));
         usbBuff = usbBuff.substring(WiFiPW,usbBuff.length());
         usbLen = usbBuff.length();}
 }


 /**
  * Later tests overwrite Help$, so where areas overlap the last matching test wins, and "-"
  * remains when none match.
  */
 public void Help_Message()
 {  Help$ = "-";
 
   if ((mX>=954) && (mX<1040) && (mY>=25) && (mY<=66)) 
       {Help$ = "Click to send RESET command.";}
 
    if ((mY>= 46) && (mY<=471))			    // Channel Area...
       {int zCh = servoTgt;
	      if (mX<74) 			 {Help$ = "Click to toggle channel "+str(zCh)+" enable."; }
		  if ((mX>=79) && (mX<=162)) 		 {Help$ = "Channel "+str(zCh)+" slider value."; }
		  if ((mX>=173) && (mX<=190)) 		 {Help$ = "Click to reduce channel "+str(zCh)+" lower limit."; }
		  if ((mX>=257) && (mX<=272)) 		 {Help$ = "Click to increase channel "+str(zCh)+" lower limit."; }
		  if ((mX>=279) && (mX<=300)) 		 {Help$ = "Click to reduce channel "+str(zCh)+" value."; }		        
		  if ((mX>=829) && (mX<=849)) 		 {Help$ = "Click to increase channel "+str(zCh)+" value."; }		        
		  if ((mX>=301) && (mX<=828)) 		 {Help$ = "Click and drag slider to adjust channel "+str(zCh)+" value."; }		        
		  if ((mX>=856) && (mX<=874)) 		 {Help$ = "Click to reduce channel "+str(zCh)+" upper limit."; }		        
		  if ((mX>=940) && (mX<=957)) 		 {Help$ = "Click to increase channel "+str(zCh)+" upper limit."; }		        
		  if ((mX>=191) && (mX<=256)) 		 {Help$ = "Channel "+str(zCh)+" lower limit. Click to set from slider."; }
		  if ((mX>=875) && (mX<=939)) 		 {Help$ = "Channel "+str(zCh)+" upper limit. Click to set from slider."; }
	   } 
  
  	if ((mY>=491) && (mY<=524))
		{ if ((mX>=129) && (mX<=222)) {if (comFlag<1) { Help$ = "USB port is disconnected. Click-left to connect.";} 
    	                               else {Help$ = "USB port is connected. Click-right to disconnect.";} }
		  if ((mX>=290) && (mX<=540)) 	      {Help$ = "Messages received from USB port."; }
		  if ((mX>=608) && (mX<=839)) 	      {Help$ = "Messages sent to the USB port."; }
		}
	   
	  if ((mX>=14) && (mX<=63) && (mY>=513) && (mY<=561)) {Help$ = "App written in Processing.   https://processing.org/" ;}
  	  if ((mX>=130) && (mX<=838) && (mY>=530) && (mY<=562)) {Help$ = "Hello" ;}
   	  if ((mX>=923) && (mX<=1040) && (mY>=540) && (mY<=555)) {Help$ = "Author: SampleMaker     Released: " + Released$ ;}
	   
    // Repaints only when the text changes, not on every mouse move.
    if (Help$.equals(HelpLast$)==false)
      {HelpLast$ = Help$;
       drawFlag = 1;
      } 
 } // Help MSG


public void decXSlider() {
  if (comFlag<1) {return;}
  // A value already at its lower limit is left unchanged and nothing is sent.
  if (servoVal[servoTgt]>servoVLL[servoTgt])
  {
  	servoLast = servoVal[servoTgt];
    if (keySHIFT) {servoVal[servoTgt] = servoVal[servoTgt]-5;} 
    else          {servoVal[servoTgt]--;}
    // For example, with the lower limit 0, a value of 3 and Shift held, 3-5 = -2 is clamped to 0.
    if (servoVal[servoTgt]<servoVLL[servoTgt]) {servoVal[servoTgt] = servoVLL[servoTgt];}
  	// Recomputes every knob, not only the target's.
  	setXSlider();
  	// When the channel is disabled the message carries value 0 and is not queued; it only appears
  	// in the Tx field.
  	if (Ch_En[servoTgt]) {msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";}
  	                  else {msgTx = "PT"+str(servoTgt)+"."+"PV"+"0"+".";}
      if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
	drawFlag = 1;
  }

}

public void readXSlider(int zS) {
  if (comFlag<1) {return;}
  servoLast = servoVal[zS];
  // Positions the knob from the pointer minus the grab offset, clamped to the track.
  JoyXval[zS] = mX-mXD;
  JoyXval[zS] = max(JoyXval[zS],JoyX0);
  JoyXval[zS] = min(JoyXval[zS],JoyX1);
  // Maps pixels back to a value. For example, knob 564 with limits 0..255 gives (248*255)/496 =
  // 127 after integer division.
  servoVal[zS] = servoVLL[zS] 
      + ((JoyXval[zS] - JoyX0) * 
         (servoVUL[servoTgt] - servoVLL[servoTgt])
      ) / (JoyX1-JoyX0);
     servoVal[zS] = max(servoVal[zS],servoVLL[zS]);
     servoVal[zS] = min(servoVal[zS],servoVUL[zS]);

  if (servoLast != servoVal[zS]) {

  // While the partner holds a value strictly between 0 and 255, this channel snaps to 0 below 127
  // or 255 otherwise, and its knob jumps to the matching end. For example, a partner at 100 and a
  // drag to 140 gives 255.
  if ((zS==0)) 
	{if ((servoVal[1]>0) && (servoVal[1]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==1)) 
	{if ((servoVal[0]>0) && (servoVal[0]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==2)) 
	{if ((servoVal[3]>0) && (servoVal[3]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==3)) 
	{if ((servoVal[2]>0) && (servoVal[2]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==4)) 
	{if ((servoVal[5]>0) && (servoVal[5]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==5)) 
	{if ((servoVal[4]>0) && (servoVal[4]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==6)) 
	{if ((servoVal[7]>0) && (servoVal[7]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}
  if ((zS==7)) 
	{if ((servoVal[6]>0) && (servoVal[6]<255)) 
	   {if (servoVal[zS]>=127) {servoVal[zS]=255;JoyXval[zS] = JoyX1;}
	   if (servoVal[zS]<127) {servoVal[zS]=0;JoyXval[zS] = JoyX0;}
	   }
	}

  	// A snap can land back on the previous value. For example, a channel already at 255 dragged to
  	// 130 snaps to 255 again, so nothing is sent.
  	if (servoLast==servoVal[zS]) {return;}

  msgTx = "PT"+str(zS)+"."+"PV"+str(servoVal[zS])+".";
  servoLast = servoVal[zS];
  
  if (Ch_En[zS]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }

	drawFlag = 1;
  }
}



public void incXSlider() {
  if (comFlag<1) {return;}
  // A value already at its upper limit is left unchanged and nothing is sent.
  if (servoVal[servoTgt]<servoVUL[servoTgt])
  {
  	servoLast = servoVal[servoTgt];
    if (keySHIFT) {servoVal[servoTgt] = servoVal[servoTgt]+5;}
    else          {servoVal[servoTgt]++;}
    // A Shift step of 5 is clamped to the upper limit.
    if (servoVal[servoTgt]>servoVUL[servoTgt]) {servoVal[servoTgt] = servoVUL[servoTgt];}
  	setXSlider();
    if (Ch_En[servoTgt]) {msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";}
  	                  else {msgTx = "PT"+str(servoTgt)+"."+"PV"+"0"+".";}
    if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
	drawFlag = 1;
  }
}



public void setLLValDwn()	// - Lower Limit Value for current servoTgt
{  if (comFlag<1) {return;}
   // The lower limit never goes below servoLL. The value needs no clamp here, but the knob moves
   // because the mapping range changes.
   if (servoVLL[servoTgt]>servoLL)
	{
   if (keySHIFT) {servoVLL[servoTgt] = servoVLL[servoTgt]-5;}
		   else {servoVLL[servoTgt] = servoVLL[servoTgt] - 1;}
	if (servoVLL[servoTgt] < 0) {servoVLL[servoTgt] = 0;}
    setXSlider();	drawFlag = 1;
	// "PT<n>." selects the channel and "SL<n>." sets its lower limit.
	msgTx = "PT"; msgTx +=str(servoTgt)+"."; msgTx +="SL"+str(servoVLL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
	}
}

public void setLLValUp()	// + Lower Limit Value for current servoTgt
{  if (comFlag<1) {return;}
	if (servoVLL[servoTgt] < servoUL)
	{         if (keySHIFT) {servoVLL[servoTgt] = servoVLL[servoTgt]+5;}
		      else     {servoVLL[servoTgt] = servoVLL[servoTgt] + 1;}
	          // The cap of 254 leaves room for the upper limit to be at least one higher, and that
	          // limit is pushed up when they meet.
	          if (servoVLL[servoTgt] > 254) {servoVLL[servoTgt] = 254;}
	          if (servoVLL[servoTgt] >= servoVUL[servoTgt]) 
		          {servoVUL[servoTgt] = servoVLL[servoTgt]+1;}
		  if (servoVal[servoTgt] < servoVLL[servoTgt]) 
		          {servoVal[servoTgt] = servoVLL[servoTgt];}
                  setXSlider();	drawFlag = 1;
	// An upper limit raised along with the lower one goes out first.
	msgTx = "PT"; msgTx +=str(servoTgt)+".";
	// This also fires when the upper limit already sat one above. For example, with limits 100 and
	// 101, raising the lower one gives "PT<ch>.SU102.SL101.".
	if (servoVUL[servoTgt] == servoVLL[servoTgt]+1) {msgTx +="SU"+str(servoVUL[servoTgt])+".";}
	msgTx +="SL"+str(servoVLL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
	}
}


public void setLL()	// Lower Limit Value for Current servoTgt from slider
{  if (comFlag<1) {return;}
   LastVal = servoVLL[servoTgt]; 
   if (mB==LEFT)    {servoVLL[servoTgt] = servoVal[servoTgt];
     	          // Copying a value equal to the upper limit would leave an empty range, so the
     	          // lower limit steps one below it.
     	          if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {servoVLL[servoTgt]--;}
		         }
   else             {servoVLL[servoTgt] = servoLL;}
  setXSlider();	drawFlag = 1;
	msgTx = "PT"; msgTx +=str(servoTgt)+"."; msgTx +="SL"+str(servoVLL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
}

public void setULValDwn()	// - Upper Limit Value for Current servoTgt
{ if (comFlag<1) {return;}
  // The upper limit stays at least 1, so a pushed-down lower limit at UL-1 stays at 0 or more.
  if (servoVUL[servoTgt]>1)
	{        if (keySHIFT) {servoVUL[servoTgt] = servoVUL[servoTgt]-5;}
		        else {servoVUL[servoTgt] = servoVUL[servoTgt] - 1;}
	         if (servoVUL[servoTgt] < 2) {servoVUL[servoTgt] = 1;}
	         if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {servoVLL[servoTgt] = servoVUL[servoTgt] - 1;}
		 // The value is pulled down with the limit so it stays inside the range.
		 if (servoVal[servoTgt] > servoVUL[servoTgt]) {servoVal[servoTgt] = servoVUL[servoTgt];}
    setXSlider();	drawFlag = 1;
	// "SU<n>." sets the upper limit of the selected channel; a lower limit moved down with it goes first.
	msgTx = "PT"; msgTx +=str(servoTgt)+".";
	if (servoVLL[servoTgt] == servoVUL[servoTgt]-1) {msgTx +="SL"+str(servoVLL[servoTgt])+".";}
	msgTx +="SU"+str(servoVUL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
   }
}

public void setULValUp()	// + Upper Limit Value for Current servoTgt
{  if (comFlag<1) {return;}
  // The cap is 255 for each channel servoTgt can hold, 0-7.
  int zUL = 255;
   if (servoTgt>7){zUL = 1000;}	
	if (servoVUL[servoTgt] < zUL)
	{         if (keySHIFT) {servoVUL[servoTgt] = servoVUL[servoTgt]+5;}
		      else  {servoVUL[servoTgt] = servoVUL[servoTgt] + 1;}
	          if (servoVUL[servoTgt] > zUL) {servoVUL[servoTgt] = zUL;}
    setXSlider();	drawFlag = 1;
	msgTx = "PT"; msgTx +=str(servoTgt)+"."; msgTx +="SU"+str(servoVUL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
	}
}

public void setUL()	// Upper Limit Value for Current servoTgt from slider
{  if (comFlag<1) {return;}
	LastVal = servoVUL[servoTgt];
	if (mB==LEFT)
						{servoVUL[servoTgt] = servoVal[servoTgt];
					    // The upper limit is kept at least one above the lower one, so the range
					    // never empties.
					    if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {servoVUL[servoTgt] = servoVLL[servoTgt]+1;}
						}
	else             {servoVUL[servoTgt] = servoUL;}
    setXSlider();	drawFlag = 1;
	msgTx = "PT"; msgTx +=str(servoTgt)+"."; msgTx +="SU"+str(servoVUL[servoTgt])+".";
	if (Ch_En[servoTgt]) {usbPortWrite(msgTx); msgTx = ">"+msgTx; }
}

// Recalculate all slider positions from the servo values
public void setXSlider() {
	int zX0 = JoyX0;
	int zX1 = JoyX1;
	// For example, value 127 with limits 0..255 gives 316 + 127*496/255 = 316 + 247 = 563, using
	// integer division.
	for (int zS=0; zS<8; zS++) 
		{JoyXval[zS] = zX0 + ((servoVal[zS] - servoVLL[zS]) * (zX1-zX0))
	      / (servoVUL[zS]-servoVLL[zS]);
		}
	drawFlag = 1;
}

public void setSliderX() {
	if (comFlag<1) {return;}
	int zX0 = 259;
	int zX1 = 655;
	int zSV = servoVal[servoTgt];
	JoyXval[servoTgt] = zX0 + ((zSV - servoVLL[servoTgt]) * (zX1-zX0))
	      / (servoVUL[servoTgt]-servoVLL[servoTgt]);
	drawFlag = 1;
}

 public void  drawJoyX()
   {  if (comFlag<1) {return;}
	  // Each knob is 32 pixels wide centred on its JoyXval, filled red when the channel is
	  // enabled, at a fixed height for each row.
	  int zXw = 16;
	  stroke(0, 0, 0); strokeWeight(2);
	  if (Ch_En[0]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[0]-zXw,100,zXw+zXw,36);
	  if (Ch_En[1]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[1]-zXw,147,zXw+zXw,36);
	  if (Ch_En[2]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[2]-zXw,195,zXw+zXw,36);
	  if (Ch_En[3]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[3]-zXw,242,zXw+zXw,36);
	  if (Ch_En[4]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[4]-zXw,289,zXw+zXw,36);
	  if (Ch_En[5]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[5]-zXw,337,zXw+zXw,36);
	  if (Ch_En[6]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[6]-zXw,383,zXw+zXw,36);
	  if (Ch_En[7]) {fill(255, 100, 100);} else {fill(255, 255, 255);}
	  rect(JoyXval[7]-zXw,431,zXw+zXw,36);
   } 


 public void  drawLLMsg()
   {  if (comFlag<1) {return;}
      // Lower limits are centred at x=222, at the same row heights as the values and upper limits.
      int zX = 222;
	   drawTxtCtrField(str(servoVLL[0]),zX, 111);
	   drawTxtCtrField(str(servoVLL[1]),zX, 159);
	   drawTxtCtrField(str(servoVLL[2]),zX, 206);
	   drawTxtCtrField(str(servoVLL[3]),zX, 254);
	   drawTxtCtrField(str(servoVLL[4]),zX, 300);
	   drawTxtCtrField(str(servoVLL[5]),zX, 348);
	   drawTxtCtrField(str(servoVLL[6]),zX, 394);
	   drawTxtCtrField(str(servoVLL[7]),zX, 442);
   } 

 public void  drawULMsg()
   {  if (comFlag<1) {return;}
      // Upper limits are centred at x=907.
      int zX = 907;
	   drawTxtCtrField(str(servoVUL[0]),zX, 111);
	   drawTxtCtrField(str(servoVUL[1]),zX, 159);
	   drawTxtCtrField(str(servoVUL[2]),zX, 206);
	   drawTxtCtrField(str(servoVUL[3]),zX, 254);
	   drawTxtCtrField(str(servoVUL[4]),zX, 300);
	   drawTxtCtrField(str(servoVUL[5]),zX, 348);
	   drawTxtCtrField(str(servoVUL[6]),zX, 394);
	   drawTxtCtrField(str(servoVUL[7]),zX, 442);
   } 

 public void  drawServoVal()
   {  if (comFlag<1) {return;}
		      // Values are centred at x=120.
		      int zX = 120;
 		      String zSV$ = "";
          zSV$ = str(servoVal[0]);
		      drawTxtCtrField(zSV$, zX, 111);
          zSV$ = str(servoVal[1]);
		      drawTxtCtrField(zSV$, zX, 159);
          zSV$ = str(servoVal[2]);
		      drawTxtCtrField(zSV$, zX, 206);
          zSV$ = str(servoVal[3]);
		      drawTxtCtrField(zSV$, zX, 254);
          zSV$ = str(servoVal[4]);
		      drawTxtCtrField(zSV$, zX, 300);
          zSV$ = str(servoVal[5]);
		      drawTxtCtrField(zSV$, zX, 348);
          zSV$ = str(servoVal[6]);
		      drawTxtCtrField(zSV$, zX, 394);
          zSV$ = str(servoVal[7]);
		      drawTxtCtrField(zSV$, zX, 442);
   } 

 public void  drawChEn()
   {
      strokeWeight(3);
	  // One red outline per pair is drawn if either channel of the pair is enabled.
	  if (Ch_En[0] || Ch_En[1]) { 
		  noFill();
		  stroke(255,0,0);
		  rect(19,97, 54, 89);
		  rect(970,100, 18, 32);
        }
	  if (Ch_En[2] || Ch_En[3]) { 
		  noFill();
		  stroke(255,0,0);
		  rect(19,191, 54, 89);
		  rect(1024,195, 18, 32);
	   }
	  if (Ch_En[4] || Ch_En[5]) { 
		  noFill();
		  stroke(255,0,0);
		  rect(19,286, 54, 89);
		  rect(970,338, 18, 32);
		}
	  if (Ch_En[6] || Ch_En[7]) { 
			  noFill();
		  stroke(255,0,0);
		  rect(19,380, 54, 89);
		  rect(1024,433, 18, 32);
	   }
      // Restores the default stroke for later drawing.
      stroke(0, 0, 0); strokeWeight(1);
   }

 static public void main(String[] passedArgs) {
   // Launches the sketch by class name, appending any command-line arguments after it.
   String[] appletArgs = new String[] { "Proc_8Ch_Controller" };
   if (passedArgs != null) {
     PApplet.main(concat(appletArgs, passedArgs));
   } else {
     PApplet.main(appletArgs);
   }
 }
}
