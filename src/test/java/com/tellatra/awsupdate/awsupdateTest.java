/*
 * Drives the update window end to end through main(), choosing the MidiUnit device from the stub
 * package as both In and Out port, clicking buttons by content-pane index, then checking the
 * status label and what the device recorded in memory and saved. Sending and saving finish on
 * another thread, so helpers poll the status and button state instead of reading them once.
 * Private fields are read and replaced by reflection to force cases such as a silent In port. A
 * few tests build an awsupdate without showing it to check packet layout, the 16-bit sum and ack
 * matching directly.
 */
package com.tellatra.awsupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.SysexMessage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import stub.MidiUnit;

public class awsupdateTest {

    private static final String UNIT="Update Unit Stand-in";

    private awsupdate app;

    /** Starts the program through main() and keeps the window it shows in app. */
    private void start() throws Exception {
        // main() shows the frame; the loop keeps the last showing awsupdate frame, and windows
        // disposed by earlier tests no longer count as showing.
        awsupdate.main(new String[0]);
        for (Frame f : Frame.getFrames()){
            if ((f instanceof awsupdate)&&f.isShowing()){
                app=(awsupdate)f;
            }
        }
    }

    @After
    public void closeWindows(){
        // Every window is disposed, dialogs included, so the next test's start() finds only its
        // own frame.
        for (Window w : Window.getWindows()){
            w.dispose();
        }
    }

    // The content pane holds, in order: version, status, In label, In ports, Out label, Out
    // ports, progress label, progress bar, Test, Send, Save, Exit.
    private String status(){
        // Index 1 is the status label; indexes 8, 9 and 10 used below are Test, Send and Save.
        return ((JLabel)app.getContentPane().getComponent(1)).getText();
    }

    private void choosePorts(String in,String out) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            choose((JComboBox)app.getContentPane().getComponent(3),in);
            choose((JComboBox)app.getContentPane().getComponent(5),out);
        });
    }

    private static void choose(JComboBox combo,String name){
        // Selects the last item whose text starts with name; if none matches, the combo box keeps
        // its selection.
        for (int i=0;i<combo.getItemCount();i++){
            if (((String)combo.getItemAt(i)).startsWith(name)){
                combo.setSelectedIndex(i);
            }
        }
    }

    private void press(int button) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JButton)app.getContentPane().getComponent(button)).doClick());
    }

    private void awaitStatus(String expected) throws Exception {
        // Polls about 100 times at 100 ms, roughly ten seconds, then asserts with the current
        // status as the failure message.
        for (int i=0;(i<100)&&!status().startsWith(expected);i++){
            Thread.sleep(100);
        }
        assertTrue(status(),status().startsWith(expected));
    }

    /** The sending thread enables the buttons just after it sets the status. */
    private void awaitEnabled(int button) throws Exception {
        // Waits up to about one second and asserts nothing itself; callers that care check
        // isEnabled afterwards.
        for (int i=0;(i<100)&&!app.getContentPane().getComponent(button).isEnabled();i++){
            Thread.sleep(10);
        }
    }

    private void sendThroughUnit() throws Exception {
        choosePorts(UNIT,UNIT);
        press(8);
        assertEquals("Comms test passed, now use Send",status());
        press(9);
        awaitStatus("Send completed, now use Save");
        awaitEnabled(10);
    }

    private static byte[] image() throws Exception {
        // The same classpath resource the application sends, so the comparison uses identical
        // bytes.
        try (InputStream in=awsupdate.class.getResourceAsStream("/code.img")){
            return in.readAllBytes();
        }
    }

    private static Object field(awsupdate a,String name) throws Exception {
        Field f=awsupdate.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private static void set(awsupdate a,String name,Object value) throws Exception {
        Field f=awsupdate.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(a,value);
    }

    @Test
    public void startShowsTitleAndVersionFromImageHeader() throws Exception {
        start();
        assertEquals("Acme Audio - Placeholder Software Update Utility", app.getTitle());
        assertEquals("Version 1.2/3", ((JLabel)app.getContentPane().getComponent(0)).getText());
    }

    @Test
    public void testPassesWithTheUnitOnBothPorts() throws Exception {
        start();
        choosePorts(UNIT,UNIT);
        press(8);
        assertEquals("Comms test passed, now use Send",status());
    }

    @Test
    public void testFailsWhenTheInPortIsNotTheUnit() throws Exception {
        start();
        choosePorts("Real Time Sequencer",UNIT);
        press(8);
        assertEquals("Comms test failed, check connections",status());
    }

    @Test
    public void sendLeavesTheImageInTheUnit() throws Exception {
        start();
        sendThroughUnit();
        byte[] image=image();
        byte[] memory=MidiUnit.UNIT.memory;
        assertArrayEquals(image,Arrays.copyOf(memory,image.length));
        // memory grows to pos+len of the last packet, so any bytes past the image must be zero.
        assertArrayEquals(new byte[memory.length-image.length],Arrays.copyOfRange(memory,image.length,memory.length));
    }

    @Test
    public void sendFailsWhenTheUnitStopsAcking() throws Exception {
        start();
        choosePorts(UNIT,UNIT);
        press(8);
        // As when the cable is pulled after Test: the In port no longer hears the unit.
        set(app,"inputPort",MidiSystem.getSequencer(false));
        press(9);
        awaitStatus("Packet check sum failed, test and send again");
        awaitEnabled(8);
        assertTrue(app.getContentPane().getComponent(8).isEnabled());
    }

    @Test
    public void saveHasTheUnitStoreTheImage() throws Exception {
        start();
        sendThroughUnit();
        press(10);
        awaitStatus("SAVE COMPLETED SUCCESFULLY, ");
        // The device sends eleven progress steps before the completion message, so the bar ends at
        // 11.
        assertEquals(11,((JProgressBar)app.getContentPane().getComponent(7)).getValue());
        assertArrayEquals(MidiUnit.UNIT.memory,MidiUnit.UNIT.saved);
    }

    @Test
    public void downloadPacketLayoutsForAwsAndXrack() throws Exception {
        awsupdate a=new awsupdate();
        byte[] b=new byte[140];
        b[2]=(byte)0x85;

        // split(280) gives 0,0,0,2,24 because 280 = 2*128+24, and 0x1234 = 0x24*128+0x34. Data
        // starts at 23: b[2]=0x85 sets bit 2 of the lead byte (4) and leaves 5 at 23+1+2. 140
        // bytes make 20 groups of 8, so F7 falls at 23+160=183.
        byte[] m=a.makeDownloadPacket(280,140,0x1234,b);
        assertEquals(184,m.length);
        assertArrayEquals(new byte[]{0,0,0,2,24},Arrays.copyOfRange(m,8,13));
        assertArrayEquals(new byte[]{0,0,0,0x24,0x34},Arrays.copyOfRange(m,18,23));
        assertEquals(4,m[23]);
        assertEquals(5,m[26]);
        assertEquals((byte)0xF7,m[183]);

        set(a,"system",a.XRACK);
        // XRACK adds one byte before the data, shifting the lead byte, data and F7 up by one and
        // leaving 0 at index 23.
        m=a.makeDownloadPacket(280,140,0x1234,b);
        assertEquals(185,m.length);
        assertEquals(0,m[23]);
        assertEquals(4,m[24]);
        assertEquals(5,m[27]);
        assertEquals((byte)0xF7,m[184]);
    }

    @Test
    public void sumWrapsAt0x10000() throws Exception {
        byte[] b=new byte[258];
        Arrays.fill(b,(byte)0xFF);
        // 258 bytes of 255 total 65790; keeping the low 16 bits leaves 65790-65536=254.
        assertEquals(258*255-0x10000,new awsupdate().sumc(b));
    }

    @Test
    public void ackIsAcceptedOnlyWithTheSentPositionAndSum() throws Exception {
        awsupdate a=new awsupdate();
        a.sendPos=280;
        a.sendSum=0x1234;
        awsupdate.packetAckReceiver r=a.new packetAckReceiver();
        // The first ack has the wrong position, the second the wrong sum, and only the third
        // matches both sendPos and sendSum.
        int[][] acks={{420,0x1234},{280,0x1235},{280,0x1234}};
        String[] expected={"","","passed"};
        for (int i=0;i<acks.length;i++){
            set(a,"testStatus","");
            // The ack echoes pos, len and sum in the same split as the download packet.
            byte[] p=a.makeDownloadPacket(acks[i][0],140,acks[i][1],new byte[140]);
            // Layout follows the device's reply: 8 header bytes, a status byte of 1, the 15 bytes
            // of position, length and sum, then F7, giving 25.
            byte[] ack=new byte[25];
            System.arraycopy(p,0,ack,0,8);
            ack[8]=1;
            System.arraycopy(p,8,ack,9,15);
            ack[24]=(byte)0xF7;
            r.send(new SysexMessage(ack,ack.length),-1);
            assertEquals(expected[i],field(a,"testStatus"));
        }
    }

    @Test
    public void closingTheWindowAnsweredNoLeavesItShowing() throws Exception {
        start();
        // invokeLater leaves the test thread free to find and answer the confirmation dialog while
        // the closing event is still being handled on the event thread.
        SwingUtilities.invokeLater(() -> app.dispatchEvent(new WindowEvent(app,WindowEvent.WINDOW_CLOSING)));
        JButton no=null;
        // Checks every 50 ms, up to 100 times, for a showing dialog that holds a No button.
        for (int i=0;(i<100)&&(no==null);i++){
            Thread.sleep(50);
            for (Window w : Window.getWindows()){
                if ((w instanceof JDialog)&&w.isShowing()){
                    no=find((JDialog)w,"No");
                }
            }
        }
        SwingUtilities.invokeAndWait(no::doClick);
        // Lets the closing event finish, frame's own close operation included, before the check.
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(app.isShowing());
    }

    /**
     * Depth-first search of the component tree; returns the first JButton whose text equals text
     * exactly, or null.
     */
    private static JButton find(java.awt.Container c,String text){
        for (java.awt.Component k : c.getComponents()){
            if ((k instanceof JButton)&&text.equals(((JButton)k).getText())){
                return (JButton)k;
            }
            if (k instanceof java.awt.Container){
                JButton b=find((java.awt.Container)k,text);
                if (b!=null){
                    return b;
                }
            }
        }
        return null;
    }
}
