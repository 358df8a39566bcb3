/*
 * Tests the eight-channel controller sketch by starting one Python stub process per serial port,
 * running the sketch in this JVM and posting synthetic mouse and key events to it. A daemon thread
 * per stub collects each line the stub prints into a synchronized list. Assertions compare the
 * joined commands, with pings left out, against exact strings. Each test calls start before any
 * event helper, because the helpers post to app. After each test, stop exits the sketch with ESC
 * and kills the stubs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the sketch against the stand-in boards of stubs/ and drives it with the window's events
class Proc_8Ch_ControllerTest {

  /**
   * L and R are the mouse buttons passed to the helpers; PORT_X and PORT_Y are the window point of
   * the port field.
   */
  static final int L = PApplet.LEFT, R = PApplet.RIGHT, PORT_X = 176, PORT_Y = 508;

  /**
   * boards and got are parallel: got at index b holds every line printed by process b, so board b
   * means ttyUSB b.
   */
  final List<Process> boards = new ArrayList<>();
  final List<List<String>> got = new ArrayList<>();
  Proc_8Ch_Controller app;

  // Starts n stand-ins on /dev/ttyUSB0.. and the sketch, as main does; waits for its connection
  void start(int n) throws Exception {
    List<String> ports = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      String port = "/dev/ttyUSB" + i;
      Process p = new ProcessBuilder("python3", "stubs/controller.py", port).start();
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      // The stub's stdout is drained continuously; the thread is a daemon so a read that never
      // ends cannot keep the JVM running.
      Thread t = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(lines::add));
      t.setDaemon(true);
      t.start();
      boards.add(p);
      got.add(lines);
      ports.add(port);
      // Waiting for each port file before the next stub lets the Serial.list check below see all n
      // ports.
      waitFor(() -> Files.exists(Paths.get(port)));
    }
    // The port list must hold only these stand-ins: the sketch cycles through all of it
    assertEquals(ports, Arrays.asList(Serial.list()));
    app = new Proc_8Ch_Controller() {
      @Override public void exitActual() {}   // keep the test's JVM alive
    };
    PApplet.runSketch(new String[] {"Proc_8Ch_Controller"}, app);
    // Start is complete only once comFlag is 1 and board 0's text begins with the sketch's first
    // command "SE.".
    waitFor(() -> app.comFlag == 1 && sent(0).startsWith("SE."));
  }

  @AfterEach
  void stop() throws Exception {
    try {
      // The ESC step is skipped when the test already exited the sketch or start failed before app
      // was set.
      if (app != null && !app.finished) {
        key(KeyEvent.PRESS, PApplet.ESC, PApplet.ESC);
        waitFor(() -> app.finished);
      }
    } finally {
      for (Process p : boards) {
        p.destroy();
        p.waitFor();
      }
    }
  }

  /**
   * Polls every 20 ms; if the condition is still false after 8000 ms, assertTrue throws an
   * AssertionError reading "timed out".
   */
  static void waitFor(BooleanSupplier ok) throws InterruptedException {
    long end = System.currentTimeMillis() + 8000;
    while (!ok.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  // What board b took, pings left out
  String sent(int b) {
    StringBuilder s = new StringBuilder();
    // Iterating a synchronizedList needs its lock held, since the reader thread may append at the
    // same time.
    synchronized (got.get(b)) {
      for (String c : got.get(b)) if (!c.equals("#")) s.append(c);
    }
    return s.toString();
  }

  void expect(int b, String msg) throws InterruptedException {
    try {
      waitFor(() -> sent(b).equals(msg));
    } catch (AssertionError e) {
      assertEquals(msg, sent(b));
    }
  }

  void clear() {
    for (List<String> l : got) l.clear();
  }

  void mouse(int action, int x, int y, int button) {
    // postEvent queues the event for the sketch's own thread, so its effects appear later; that is
    // why the tests poll with waitFor.
    app.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
  }

  void press(int x, int y, int button) {
    // The move comes first so the sketch's mouse position already matches when the press is
    // handled.
    mouse(MouseEvent.MOVE, x, y, 0);
    mouse(MouseEvent.PRESS, x, y, button);
  }

  void click(int x, int y, int button) {
    press(x, y, button);
    mouse(MouseEvent.RELEASE, x, y, button);
  }

  void key(int action, char k, int code) {
    app.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, code));
  }

  static int row(int ch) {
    // Vertical centre of channel ch's row; for example, channel 3 is at 119 + 47*3 = 260.
    return 119 + 47 * ch;
  }

  void enable(int ch) throws InterruptedException {
    click(40, row(ch), L);
    // Enabling a channel ends with a PV255 command; the lines are then cleared so later
    // expectations see only new commands.
    waitFor(() -> app.Ch_En[ch] && sent(0).endsWith("PV255."));
    clear();
  }

  @Test
  void startConnectsAndRequestsFirst() throws Exception {
    start(1);
    assertEquals("/dev/ttyUSB0", app.msgCOM);
    assertEquals("SE.", got.get(0).get(0));
  }

  @Test
  void portFieldCyclesClosesAndShowsNoPort() throws Exception {
    start(2);
    assertEquals("/dev/ttyUSB0", app.msgCOM);
    click(PORT_X, PORT_Y, L);
    waitFor(() -> app.msgCOM.equals("/dev/ttyUSB1"));
    click(PORT_X, PORT_Y, L);
    waitFor(() -> app.msgCOM.equals("/dev/ttyUSB0"));
    // Clearing and then waiting for a ping shows that board 0 is connected again before channel 0
    // is enabled.
    got.get(0).clear();
    waitFor(() -> got.get(0).contains("#"));
    enable(0);
    click(PORT_X, PORT_Y, R);
    waitFor(() -> app.msgTx.equals("COM Port Closed"));
    assertEquals("----", app.msgCOM);
    assertFalse(app.Ch_En[0] || app.Ch_En[1]);
    // With every stub gone, the next left click on the port field finds no port and shows "- NA
    // -".
    for (Process p : boards) {
      p.destroy();
      p.waitFor();
    }
    click(PORT_X, PORT_Y, L);
    waitFor(() -> app.msgCOM.equals("- NA -"));
    click(40, row(0), L);
    click(288, row(0), L);
    // With no port, the enable and minus clicks must change nothing; the sleep gives the queued
    // events time to be handled.
    Thread.sleep(300);
    assertFalse(app.Ch_En[0]);
    assertEquals(255, app.servoVal[0]);
  }

  @Test
  void enableSendsPairAndHoldCopiesToAll() throws Exception {
    start(1);
    clear();
    click(40, row(0), L);
    expect(0, "PT0.PV255.PT1.PV255.");
    assertTrue(app.Ch_En[1]);
    clear();
    click(40, row(0), L);
    Thread.sleep(400);
    assertFalse(app.Ch_En[0] || app.Ch_En[1]);
    assertEquals("", sent(0));
    // Holding channel 2's enable button ends with all channels enabled; pair maps each channel to
    // its partner, so each enable sends two PT/PV groups.
    press(40, row(2), L);
    waitFor(() -> app.Ch_En[0] && app.Ch_En[7]);
    mouse(MouseEvent.RELEASE, 40, row(2), L);
    String all = "PT2.PV255.PT3.PV255.";
    int[] pair = {1, 0, 3, 2, 5, 4, 7, 6};
    for (int ch = 0; ch < 8; ch++) all += "PT" + ch + ".PV255.PT" + pair[ch] + ".PV255.";
    expect(0, all);
  }

  @Test
  void valueButtonsStepRepeatAndStayInLimits() throws Exception {
    start(1);
    enable(0);
    click(288, row(0), L);
    key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.SHIFT);
    click(288, row(0), L);
    key(KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.SHIFT);
    click(839, row(0), L);
    // Trace: minus gives 255 to 254, shift-minus steps by 5 to 249, and plus gives 250.
    expect(0, "PT0.PV254.PT0.PV249.PT0.PV250.");
    clear();
    press(839, row(0), L);
    Thread.sleep(1500);
    mouse(MouseEvent.RELEASE, 839, row(0), L);
    // Holding plus for 1.5 s repeats the step from 250 up to 255, and the value stays at the upper
    // limit.
    expect(0, "PT0.PV251.PT0.PV252.PT0.PV253.PT0.PV254.PT0.PV255.");
    assertEquals(255, app.servoVal[0]);
  }

  @Test
  void sliderFollowsDragAndSnapsBesidePartner() throws Exception {
    start(1);
    enable(0);
    press(564, row(0), L);
    mouse(MouseEvent.DRAG, 316, row(0), L);
    mouse(MouseEvent.RELEASE, 316, row(0), L);
    // Dragging channel 0's slider to x 316 must send the value 127.
    expect(0, "PT0.PV127.");
    clear();
    press(700, row(1), L);
    mouse(MouseEvent.DRAG, 500, row(1), L);
    mouse(MouseEvent.DRAG, 300, row(1), L);
    mouse(MouseEvent.RELEASE, 300, row(1), L);
    // Dragging channel 1 left to x 300 must end at value 0 and send only the final value.
    expect(0, "PT1.PV0.");
    assertEquals(0, app.servoVal[1]);
  }

  @Test
  void lowerLimitButtonsAndField() throws Exception {
    start(1);
    enable(0);
    click(264, row(0), L);
    click(181, row(0), L);
    click(181, row(0), L);
    click(288, row(0), L);
    click(222, row(0), L);
    click(222, row(0), R);
    // Expected steps: lower limit up to 1 and back to 0, value down to 254, lower-limit field left
    // to 254, and right click back to 0.
    expect(0, "PT0.SL1.PT0.SL0.PT0.PV254.PT0.SL254.PT0.SL0.");
  }

  @Test
  void upperLimitButtonsAndField() throws Exception {
    start(1);
    enable(0);
    click(864, row(0), L);
    click(948, row(0), L);
    click(907, row(0), L);
    click(907, row(0), R);
    expect(0, "PT0.SU254.PT0.SU255.PT0.SU254.PT0.SU255.");
    assertEquals(254, app.servoVal[0]);
  }

  @Test
  void upperLimitNeverBelowOneNorLowerBelowZero() throws Exception {
    start(1);
    enable(0);
    press(564, row(0), L);
    mouse(MouseEvent.DRAG, 78, row(0), L);
    mouse(MouseEvent.RELEASE, 78, row(0), L);
    click(264, row(0), L);
    click(907, row(0), L);
    key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.SHIFT);
    click(864, row(0), L);
    click(864, row(0), L);
    // The value drag to x 78 gives 5; the upper limit then follows to 5, and shift-minus stops it
    // at 1 while the lower limit drops to 0.
    expect(0, "PT0.PV5.PT0.SL1.PT0.SU5.PT0.SL0.SU1.");
    assertEquals(1, app.servoVUL[0]);
    assertEquals(0, app.servoVLL[0]);
  }

  @Test
  void resetRestoresDefaultsAndSendsBang() throws Exception {
    start(1);
    enable(2);
    click(288, row(2), L);
    click(264, row(2), L);
    click(864, row(2), L);
    expect(0, "PT2.PV254.PT2.SL1.PT2.SU254.");
    clear();
    // The point (1000, 45) is the reset button, which sends "!".
    click(1000, 45, L);
    expect(0, "!");
    assertEquals(255, app.servoVal[2]);
    assertEquals(0, app.servoVLL[2]);
    assertEquals(255, app.servoVUL[2]);
    assertFalse(app.Ch_En[2] || app.Ch_En[3]);
  }

  @Test
  void repliesShowButStatusLinesDoNot() throws Exception {
    start(1);
    waitFor(() -> app.msgRx.equals("8 CHANNELS\n"));
    click(1000, 45, L);
    waitFor(() -> app.msgRx.equals("RESET\n"));
    clear();
    // The stub must take two more lines, then 200 ms must pass, and msgRx must still read
    // "RESET\n".
    waitFor(() -> got.get(0).size() >= 2);
    Thread.sleep(200);
    assertEquals("RESET\n", app.msgRx);
  }

  @Test
  void pingAboutOnceASecond() throws Exception {
    start(1);
    waitFor(() -> got.get(0).contains("#"));
    clear();
    long t0 = System.currentTimeMillis();
    waitFor(() -> got.get(0).size() >= 2);
    long t = System.currentTimeMillis() - t0;
    // Two pings must arrive more than 0.8 s and less than 3 s after the clear.
    assertTrue(t > 800 && t < 3000, "two pings took " + t + " ms");
  }

  @Test
  void helpLineAndCoordinatesOverlay() throws Exception {
    start(1);
    mouse(MouseEvent.MOVE, 1000, 45, 0);
    waitFor(() -> app.Help$.equals("Click to send RESET command."));
    mouse(MouseEvent.MOVE, 40, row(3), 0);
    mouse(MouseEvent.MOVE, 41, row(3), 0);
    waitFor(() -> app.Help$.equals("Click to toggle channel 3 enable."));
    waitFor(() -> app.drawFlag == 0);
    assertEquals(0, app.TB);
    // A click at the top-left corner turns the mON overlay on, and a second click turns it off.
    click(5, 5, L);
    waitFor(() -> app.mON == 1);
    click(5, 5, L);
    waitFor(() -> app.mON == 0);
  }

  @Test
  void exitSendsXX() throws Exception {
    start(1);
    key(KeyEvent.PRESS, PApplet.ESC, PApplet.ESC);
    waitFor(() -> app.finished);
    // After ESC, board 0's text must be "SE." followed by "XX.".
    expect(0, "SE.XX.");
  }
}
