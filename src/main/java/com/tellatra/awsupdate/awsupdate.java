/*
 * Swing tool that sends the firmware image bundled as the resource /code.img to a unit over MIDI
 * System Exclusive messages. The constructor reads header fields from the image, builds the form
 * and lists the MIDI devices. Picking both ports enables Test. Test sends a test packet and waits
 * for a matching reply, which enables Send. Send streams the image in acknowledged 140-byte blocks
 * and ends with a checksum-ok packet, and Save asks the unit to store what it received. The button
 * handlers and the Receiver inner classes coordinate only through the volatile testStatus, sendPos
 * and sendSum fields: a handler clears testStatus, sends, then polls until a receiver callback
 * fills it in.
 */
package com.tellatra.awsupdate;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class awsupdate extends javax.swing.JFrame {
    
    /**
     * Shown as the frame title and in the exit dialog; getProperties replaces it with text built
     * from the image header.
     */
    private String title="Title property not found";
            
    /**
     * Header value from bytes 96-99 of the image; compared with AWS and XRACK to pick the packet
     * layout and block padding, must match byte 8 of a test reply, and also gives midiID.
     */
    private int system=0;
    /**
     * ver, sub and issue come from header bytes 100-111 and are only shown in the version label.
     */
    private int ver=0;
    private int sub=0;
    private int issue=0;
    /**
     * Read from header bytes 116-119 and only printed.
     */
    private int serial=0;
    
    /**
     * Header value from bytes 240-243 plus 4; used as the Send progress maximum and in the status
     * text.
     */
    private int fileLen=0;
    
    /**
     * Written at byte 4 of every outgoing packet, and every reply must carry the same value at
     * byte 4 to be accepted.
     */
    private int midiID=0;
    
    /**
     * Both tables map a combo label of the form "name (description)" to its MidiDevice; they stay
     * null until setPorts fills them.
     */
    private Hashtable inputPortHash = null;
    private Hashtable outputPortHash = null;
    /**
     * The devices currently chosen in the two combos; each is closed when the user picks another.
     */
    private MidiDevice inputPort=null;
    private MidiDevice outputPort=null;


    /**
     * Handshake flag: empty means still waiting, and any non-empty text means a receiver accepted
     * a reply; volatile so the polling thread sees the write made on the MIDI callback thread.
     */
    private volatile String testStatus=new String();    

    /**
     * Position and sum of the block in flight, set before each send so packetAckReceiver can
     * compare the unit's ack against them.
     */
    volatile int sendPos=0;
    volatile int sendSum=0;


    final int AWS=0;
    final int XRACK=1;
    

    private javax.swing.JButton exitButton;
    private javax.swing.JLabel inLabel;
    private javax.swing.JComboBox inPortCombo;
    private javax.swing.JLabel outLabel;
    private javax.swing.JComboBox outPortCombo;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
    private javax.swing.JButton saveButton;
    private javax.swing.JButton sendButton;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JButton testButton;
    private javax.swing.JLabel versionLabel;
    
    /**
     * Lays out the form with absolute positions. Test, Send and Save start disabled and are
     * enabled one step at a time by the handlers below.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        versionLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        inLabel = new javax.swing.JLabel();
        inPortCombo = new javax.swing.JComboBox();
        outLabel = new javax.swing.JLabel();
        outPortCombo = new javax.swing.JComboBox();
        progressLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        testButton = new javax.swing.JButton();
        sendButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();

        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        setTitle("Title property not found");
        // The close box does nothing by itself; windowClosing routes to exitForm, so closing
        // always goes through the confirmation dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        versionLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        versionLabel.setText("Version");
        getContentPane().add(versionLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 20, 640, -1));

        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        statusLabel.setText("Setup midi ports, and Test comms");
        getContentPane().add(statusLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 50, 640, -1));

        inLabel.setText("In Midi Port");
        getContentPane().add(inLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 91, 90, 20));

        inPortCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                inPortComboActionPerformed(evt);
            }
        });

        getContentPane().add(inPortCombo, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 90, 490, -1));

        outLabel.setText("Out Midi Port");
        getContentPane().add(outLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 141, 90, 20));

        outPortCombo.setName("");
        outPortCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outPortComboActionPerformed(evt);
            }
        });

        getContentPane().add(outPortCombo, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 140, 490, -1));

        progressLabel.setText("Progress");
        getContentPane().add(progressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 189, 90, 20));

        getContentPane().add(progressBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 190, 490, 20));

        testButton.setText("Test");
        testButton.setEnabled(false);
        testButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testButtonActionPerformed(evt);
            }
        });

        getContentPane().add(testButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 250, -1, -1));

        sendButton.setText("Send");
        sendButton.setEnabled(false);
        sendButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendButtonActionPerformed(evt);
            }
        });

        getContentPane().add(sendButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 250, -1, -1));

        saveButton.setText("Save");
        saveButton.setEnabled(false);
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        getContentPane().add(saveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(420, 250, -1, -1));

        exitButton.setText("Exit");
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });

        getContentPane().add(exitButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(550, 250, -1, -1));

        pack();
    }//GEN-END:initComponents

    /**
     * Swaps the input device: closes the old one, looks up the new one by its label, and disables
     * Send and Save so a new Test is needed before sending. With an empty table, nothing changes.
     */
    private void inPortComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_inPortComboActionPerformed
        
        if (inputPortHash.size() > 0 ){
            if (inputPort!=null){
                if (inputPort.isOpen()){
                    inputPort.close();
                }
            }
            // A label not in the table gives null, which keeps Test disabled.
            inputPort=(MidiDevice)(inputPortHash.get(inPortCombo.getSelectedItem()));
            testButton.setEnabled((outputPort!=null)&&(inputPort!=null));
            sendButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }//GEN-LAST:event_inPortComboActionPerformed

    private void outPortComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_outPortComboActionPerformed
        
        if (outputPortHash.size() > 0 ){
            if (outputPort!=null){
                if (outputPort.isOpen()){
                    outputPort.close();
                }
            }
            outputPort=(MidiDevice)(outputPortHash.get(outPortCombo.getSelectedItem()));
            testButton.setEnabled((outputPort!=null)&&(inputPort!=null));
            sendButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }//GEN-LAST:event_outPortComboActionPerformed

    /**
     * Every outgoing packet shares this 9-byte frame: a start byte, three id bytes, midiID, two
     * segment bytes, a command and an end byte. Commands are 1 test, 2 download block, 3 checksum
     * ok and 4 save.
     */
    byte[] makeTestPacket() throws Exception {
        byte[] m=new byte[9];
        
        m[0]=(byte)0xF0;    //Begin Sysex
        m[1]=(byte)0x2B;    //Manufacturer ID
        m[2]=0x00;          //Exp 1
        m[3]=0x00;          //Exp 2
        m[4]=(byte)midiID;  //Midi ID
        m[5]=0x01;          //Segment 1 for echo
        m[6]=0x10;          //Segment = utility
        m[7]=1;             //Command = test
        m[8]=(byte)0xF7;    //End Sysex
        return m;
    }

    /**
     * The header is followed by pos, len and sum, each as five bytes, and then the data packed
     * seven bytes into eight, so every byte between the start and end markers stays below 0x80.
     * len must be a multiple of 7 and at most b.length, because the loop reads whole groups of
     * seven. For len 140 on AWS, 20 groups give 160 bytes from index 23, the end byte lands at
     * 183, and the size is 140+20+24=184.
     */
    byte[] makeDownloadPacket(int pos,int len,int sum,byte[] b) throws Exception {
        int ml;
        
        if (system==XRACK){
            // XRACK gets one extra byte, because its data starts at index 24 and m[23] is left as
            // a zero pad.
            ml=len+len/7+25;
        }else{
            ml=len+len/7+24;
        }
        
        byte[] m=new byte[ml];
        m[0] =(byte)0xF0;   //Begin Sysex
        m[1] =(byte)0x2B;   //Manufacturer ID
        m[2] =0x00;         //Exp 1
        m[3] =0x00;         //Exp 2
        m[4] =(byte)midiID; //Midi ID
        m[5] =0x01;         //Segment 1 for echo
        m[6] =0x10;         //Segment = utility
        m[7] =2;            //Command = download packet
        // Each 32-bit value is split into 4+7+7+7+7 bits, most significant first; for example pos
        // 280 gives 0,0,0,2,24.
        m[8] =(byte)((pos>>28)&15);
        m[9]=(byte)((pos>>21)&127);
        m[10]=(byte)((pos>>14)&127);
        m[11]=(byte)((pos>>7)&127);
        m[12]=(byte)((pos>>0)&127);
        m[13]=(byte)((len>>28)&15);
        m[14]=(byte)((len>>21)&127);
        m[15]=(byte)((len>>14)&127);
        m[16]=(byte)((len>>7)&127);
        m[17]=(byte)((len>>0)&127);
        m[18]=(byte)((sum>>28)&15);
        m[19]=(byte)((sum>>21)&127);
        m[20]=(byte)((sum>>14)&127);
        m[21]=(byte)((sum>>7)&127);
        m[22]=(byte)((sum>>0)&127);
        m[23]=0;
        int m_index;
        if (system==XRACK){
            m_index=24;
        }else{
            m_index=23;
        }
        // each group of 7 bytes goes out as one byte holding their top bits, then their low 7 bits
        for (int b_index=0;b_index<len;b_index+=7){
            m[m_index]=0;
            for (int j=0;j<7;j++){
                // For input byte 0xC5 at offset j, bit j of the group's first byte is set and 0x45
                // goes into its own slot.
                m[m_index]|=(((b[b_index+j]>>7)&1)<<j);
                m[m_index+j+1]=(byte)(b[b_index+j]&127);
            }
            m_index+=8;
        }
        m[m_index]=(byte)0xF7;
        return m;        
    }

    /**
     * Same frame as the test packet with command 3; sent once after the last block.
     */
    byte[] makeCheckSumOkPacket() throws Exception {
        byte[] m=new byte[9];
        m[0] =(byte)0xF0;   //Begin Sysex
        m[1] =(byte)0x2B;   //Manufacturer ID
        m[2] =0x00;         //Exp 1
        m[3] =0x00;         //Exp 2
        m[4] =(byte)midiID; //Midi ID
        m[5] =0x01;         //Segment 1 for echo
        m[6] =0x10;         //Segment = utility
        m[7] =0x03;         //Command = check sum ok packet
        m[8] =(byte)0xF7;   //End Sysex
        return m;
    }
    
    /**
     * Same frame with command 4; the replies are handled by SaveReceiver.
     */
    byte[] makeSavePacket() throws Exception {
        byte[] m=new byte[9];
        m[0] =(byte)0xF0;   //Begin Sysex
        m[1] =(byte)0x2B;   //Manufacturer ID
        m[2] =0x00;         //Exp 1
        m[3] =0x00;         //Exp 2
        m[4] =(byte)midiID; //Midi ID
        m[5] =0x01;         //Segment 1 for echo
        m[6] =0x10;         //Segment = utility
        m[7] =0x04;         //Command = save
        m[8] =(byte)0xF7;   //End Sysex
        return m;        
    }
    
    /**
     * Accepts only a 21-byte reply that echoes the test header with command 1 and carries this
     * image's system value at byte 8. Anything else is ignored, so testStatus stays empty and the
     * test reports failure.
     */
    public class TestReceiver implements Receiver{
        public void send(MidiMessage message,long lTimeStamp ){

            if (message instanceof SysexMessage) {
                byte[] data = message.getMessage();

                if (data.length==21){
                    if (data[1] == 0x2B){
                        if (data[2] == 0x00 ){
                            if (data[3] == 0x00 ){
                                if (data[4] == midiID ){
                                    if (data[5] == 0x01 ){
                                        if (data[6] == 0x10 ){
                                            if (data[7] == 0x01 ){
                                                if (data[8] == system ){
                                                    // Bytes 9 to 19 carry the unit's net id, version, sub and issue, which are not checked.
                                                    testStatus="passed";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        public void close(){
        }
    }
    
    /**
     * Runs on the event thread. It opens both ports, attaches TestReceiver, sends the test packet,
     * and decides from testStatus after a fixed wait. Send is enabled only on a matching reply.
     */
    private void testButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_testButtonActionPerformed

        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        progressBar.setValue(0);
        
        try{
            if ((outputPort!=null)&&(inputPort!=null)){
                if (!outputPort.isOpen()){
                    outputPort.open();
                }
                if (!inputPort.isOpen()){
                    inputPort.open();
                }
                Receiver r=outputPort.getReceiver();
                SysexMessage msg=new SysexMessage();
                ShortMessage note=new ShortMessage();
                
                // A note-on with velocity 0 goes out before the SysEx, as in the Send and Save
                // handlers.
                note.setMessage(ShortMessage.NOTE_ON,1,0);
                r.send(note,-1);
                
                Receiver testReceiver=new TestReceiver();         
                Transmitter transmitter=inputPort.getTransmitter( );
                transmitter.setReceiver(testReceiver);

                // Cleared after the receiver is attached and before the packet goes out, so a
                // non-empty value after the wait can only come from a reply to this packet.
                testStatus="";
                
                byte[] m=makeTestPacket();
                msg.setMessage(m,m.length);
                r.send(msg,-1);                
                
                // The reply must arrive within 200 ms.
                java.lang.Thread.sleep(200);
                
                if (testStatus.length()==0){
                    statusLabel.setText("Comms test failed, check connections");
                }else{
                    statusLabel.setText("Comms test passed, now use Send");
                    sendButton.setEnabled(true);
                }    

                // Detaching here stops TestReceiver from seeing later traffic once Send or Save
                // attaches its own receiver.
                transmitter.close();
                r.close();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            statusLabel.setText("Comms test failed (exception), check connections");
        }
        
    }//GEN-LAST:event_testButtonActionPerformed

    // 16-bit sum of the unsigned bytes
    int sumc(byte[] b){
        int sum=0;

        for (int i=0;i<b.length;i++){
            // Masking at each step keeps the sum in 0..65535. For example, bytes 0xFF and 0x02
            // give 257, and 65535 plus 1 wraps to 0. Zero padding bytes add nothing.
            sum=0xFFFF&(sum+(b[i]&0xFF));
        }

        return sum;
    }


    /**
     * Handles both reply kinds of a send while testStatus is empty. A 25-byte command-2 reply acks
     * one block. A 20-byte command-3 reply reports the whole-image check. Once testStatus is set,
     * later messages are ignored until the sender clears it again.
     */
    public class packetAckReceiver implements Receiver{
        public void send(MidiMessage message,long lTimeStamp ){

            if (message instanceof SysexMessage) {
                byte[] data = message.getMessage();

                if (testStatus.length()==0){
                    if (data.length == 25 ){
                        System.out.println("data length 25 bytes. "+data[1]+" "+data[2]+" "+data[3]+" "+data[4]+" "+data[5]+" "+data[6]+" "+data[7]);
                        if (data[1] == 0x2B){
                            if (data[2] == 0x00 ){
                                if (data[3] == 0x00 ){
                                    if (data[4] == midiID ){
                                        if (data[5] == 0x01 ){
                                            if (data[6] == 0x10 ){
                                                if (data[7] == 0x02 ){
                                                    // The fields are rebuilt in the same 4+7+7+7+7
                                                    // layout that makeDownloadPacket writes, so bytes
                                                    // 0,0,0,2,24 give 280. Bytes 14-18 of the ack are
                                                    // not compared.
                                                    long reply_pos=(data[9] << 28)|(data[10] << 21)|(data[11] << 14)|(data[12] << 7)|(data[13] << 0);
                                                    long reply_sum=(data[19] << 28)|(data[20] << 21)|(data[21] << 14)|(data[22] << 7)|(data[23] << 0);

                                                    // The block counts as acknowledged only if byte 8 is
                                                    // 1 and both the position and the sum equal the
                                                    // values of the block just sent.
                                                    if ((data[8]==1)&&(reply_pos==sendPos)&&(reply_sum==sendSum)){                                                    
                                                        testStatus="passed";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else if (data.length == 20 ){
                        System.out.println("data length 20 bytes. "+data[1]+" "+data[2]+" "+data[3]+" "+data[4]+" "+data[5]+" "+data[6]+" "+data[7]);
                        if (data[1] == 0x2B){
                            if (data[2] == 0x00 ){
                                if (data[3] == 0x00 ){
                                    if (data[4] == midiID ){
                                        if (data[5] == 0x01 ){
                                            if (data[6] == 0x10 ){
                                                if (data[7] == 0x03 ){
                                                    long reply_d_sum=(data[9] << 28)|(data[10] << 21)|(data[11] << 14)|(data[12] << 7)|(data[13] << 0);
                                                    long reply_m_sum=(data[14] << 28)|(data[15] << 21)|(data[16] << 14)|(data[17] << 7)|(data[18] << 0);

                                                    // The image check passes when byte 8 is 1 and the
                                                    // two five-byte sums the unit reports are equal.
                                                    if ((data[8]==1)&&(reply_d_sum==reply_m_sum)){                
                                                        testStatus="passed";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        public void close(){
        }
    }

    /**
     * Disables all three buttons and does the transfer on a new thread, so the event thread stays
     * free during the ack waits.
     */
    private void sendButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sendButtonActionPerformed

        testButton.setEnabled(false);
        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        
        progressBar.setValue(0);
        
        new Thread(){
            @Override
            public void run(){
                try{
                    InputStream in=this.getClass().getResourceAsStream("/code.img");
                    byte m[]=null;
                    // 140 is 20 groups of 7 for the packing in makeDownloadPacket. XRACK reads
                    // only 128 image bytes per block and leaves the last 12 bytes of the block as
                    // zero.
                    int blockSize=140;
                    int readSize;
                    if (system==XRACK){
                        readSize=128;
                    }else{
                        readSize=blockSize;
                    }  
                    System.out.println("readSize = "+readSize+" blockSize = "+blockSize);
                    byte b[]=new byte[blockSize];
                    int i=0;
                    int totalRead=0;
                    progressBar.setValue(0);
                    progressBar.setMaximum(fileLen);

                    if (!outputPort.isOpen()){
                        outputPort.open();
                    }
                    if (!inputPort.isOpen()){
                        inputPort.open();
                    }
                    Receiver r=outputPort.getReceiver();
                    SysexMessage msg=new SysexMessage();
                    ShortMessage note=new ShortMessage();

                    note.setMessage(ShortMessage.NOTE_ON,1,0);
                    r.send(note,-1);

                    in.close();
                    in=this.getClass().getResourceAsStream("/code.img");

                    Receiver packetAckReceiver = new packetAckReceiver();
                    Transmitter transmitter=inputPort.getTransmitter( );
                    transmitter.setReceiver(packetAckReceiver);

                    int timeOutCount=0;
                    int nextByte=0;
                    
                    // These tail bytes are zeroed once, and the read loop never writes them, so
                    // they stay zero and count in every block sum.
                    for (int l=readSize;l<blockSize;l++){
                        b[l]=0;
                    }
                    
                    // Runs until a read hits the end of the stream or a block fails its three
                    // tries. A block that reaches the end of the stream is padded with zeros and
                    // still sent before the loop stops.
                    while ((nextByte != -1)&&(timeOutCount<100)){
                        
                        for (i=0;i<readSize;i++){
                            nextByte=in.read();
                            if (nextByte==-1){
                                System.out.println("nextByte == -1, i="+i+", totalRead="+totalRead);
                                b[i]=0;
                            }else{
                                b[i]=(byte)nextByte;
                            }
                        }

                        // Cleared before sendPos and sendSum change, so an ack for the previous
                        // block cannot be taken for this one.
                        testStatus="";

                        sendPos=totalRead;
                        sendSum=sumc(b);
                        m=makeDownloadPacket(totalRead,blockSize,sendSum,b);
                        msg.setMessage(m,m.length);

                        System.out.println("passed");
                        
                        // Starting at 100 forces the first send. The packet is sent again after
                        // each second without an ack, three sends in all, then the send fails.
                        timeOutCount=100;
                        int sendCount=0;

                        while ((timeOutCount>=100)&&(sendCount++<3)){ 
                            r.send(msg,-1);                            

                            //wait up to a second for the ack before resending
                            timeOutCount=0;
                            while ((testStatus.length()==0)&&(timeOutCount<100)){
                                java.lang.Thread.sleep(10);                            
                                timeOutCount++;
                            }
                        }

                        // The position always advances by 140, but the progress shown scales it by
                        // readSize/140. For XRACK after three blocks, totalRead is 420 and
                        // 420*128/140 = 384 bytes are shown.
                        totalRead+=blockSize;
                        progressBar.setValue(totalRead*readSize/blockSize);
                        statusLabel.setText("Sent "+Integer.toString(totalRead*readSize/blockSize)+" of "+Integer.toString(fileLen)+" bytes");
                    }                        
                    
                    in.close();
                    
                    // A count still at 100 means the last block got no valid ack after three
                    // sends, and the loop stopped there.
                    if (timeOutCount>=100) {
                        statusLabel.setText("Packet check sum failed, test and send again");
                        testButton.setEnabled(true);
                    }else{
                    
                        // For XRACK the checksum-ok packet is sent without waiting for a reply,
                        // the update is reported done, and Save stays disabled. Other systems wait
                        // for the command-3 reply and then enable Save.
                        if (system==XRACK){
                            //send checksum ok packet
                            statusLabel.setText("Software update completed");
                            m=makeCheckSumOkPacket();
                            msg.setMessage(m,m.length);                
                            r.send(msg,-1);
                            
                            testButton.setEnabled(true);
                            sendButton.setEnabled(false);
                            saveButton.setEnabled(false);
                            progressBar.setValue(0);
                                            
                        }else{
                        
                            //wait for check sum ok reply
                            testStatus="";
                        
                            m=makeCheckSumOkPacket();
                            msg.setMessage(m,m.length);                
                            r.send(msg,-1);
                            
                            // The fixed one-second wait lets packetAckReceiver see the 20-byte
                            // reply; testStatus is set only if the two reported sums match.
                            java.lang.Thread.sleep(1000);
                            
                            if (testStatus.length()==0){
                                statusLabel.setText("Image check sum failed, test and send again");
                                testButton.setEnabled(true);
                            }else{
                                statusLabel.setText("Send completed, now use Save");

                                testButton.setEnabled(true);
                                sendButton.setEnabled(true);
                                saveButton.setEnabled(true);
                            }
                        }
                    }                
                                        
                    // Both are released on success and on a checksum failure, but not when an
                    // exception skips them.
                    r.close();
                    transmitter.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                    statusLabel.setText("AN INTERNAL ERROR HAS OCCURED");
                }
            }
        }.start();                                
        
    }//GEN-LAST:event_sendButtonActionPerformed

    /**
     * Accepts any SysEx of at least 9 bytes with the usual header. Command 5 moves the progress
     * bar, 6 reports success and 7 reports failure with a text. Commands 6 and 7 set testStatus to
     * the final message that saveButton shows.
     */
    public class SaveReceiver implements Receiver{
        public void send(MidiMessage message,long lTimeStamp ){

            if (message instanceof SysexMessage) {
                byte[] data = message.getMessage();

                if (data.length >= 9 ){
                    if (data[1] == 0x2B){
                        if (data[2] == 0x00 ){
                            if (data[3] == 0x00 ){
                                if (data[4] == midiID ){
                                    if (data[5] == 0x01 ){
                                        if (data[6] == 0x10 ){
                                            if (data[7] == 0x05 ){
                                                // Byte 8 is a progress step; saveButton sets the bar
                                                // maximum to 11.
                                                progressBar.setValue(data[8]);
                                            }else if (data[7] == 0x06 ){
                                                testStatus="SAVE COMPLETED SUCCESFULLY, cycle desk power to use new software";
                                            }else if (data[7] == 0x07 ){
                                                // Byte 8 holds the text length and the characters
                                                // follow from byte 9, so length 3 reads bytes 9, 10
                                                // and 11.
                                                int len=data[8];
                                                String err=new String();
                                                for (int i=0;i<len;i++){
                                                    err+=(char)data[9+i];
                                                }
                                                testStatus="SAVE FAILED ("+err+"), use Save again";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        public void close(){
        }
    }
    /**
     * On a new thread, sends the save command and then polls every 200 ms until SaveReceiver sets
     * a final message. It has no time limit. After either outcome all three buttons are enabled
     * again.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed

        testButton.setEnabled(false);
        sendButton.setEnabled(false);
        saveButton.setEnabled(false);
        progressBar.setValue(0);

        new Thread(){
            @Override
            public void run(){

                try{
                    statusLabel.setText("SAVING SOFTWARE, DO NOT SWITCH OFF DESK POWER UNTIL SAVE HAS COMPLETED...");
                    progressBar.setValue(0);
                    // Matches the step numbers that SaveReceiver copies into the bar.
                    progressBar.setMaximum(11);

                    if (!outputPort.isOpen()){
                        outputPort.open();
                    }
                    if (!inputPort.isOpen()){
                        inputPort.open();
                    }

                    Receiver r=outputPort.getReceiver();
                    SysexMessage msg=new SysexMessage();
                    ShortMessage note=new ShortMessage();

                    note.setMessage(ShortMessage.NOTE_ON,1,0);
                    r.send(note,-1);

                    Receiver saveReceiver = new SaveReceiver();
                    Transmitter transmitter=inputPort.getTransmitter( );
                    transmitter.setReceiver(saveReceiver);

                    testStatus="";

                    byte[] m=makeSavePacket();
                    msg.setMessage(m,m.length);                
                    r.send(msg,-1); 

                    while(testStatus.length()==0){
                        java.lang.Thread.sleep(200);
                    }

                    statusLabel.setText(testStatus);

                    testButton.setEnabled(true);
                    sendButton.setEnabled(true);
                    saveButton.setEnabled(true);

                    transmitter.close();
                    r.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                    statusLabel.setText("AN INTERNAL ERROR HAS OCCURED");
                }
            }
        }.start();
    }//GEN-LAST:event_saveButtonActionPerformed

    private void exitButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
        // Shares the confirmation path with the window close box.
        exitForm(null);
    }//GEN-LAST:event_exitButtonActionPerformed

    /** Exit the Application */
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        // On No the method returns and the window stays open; on Yes both ports are closed before
        // the process exits.
        if (JOptionPane.showConfirmDialog(null, "Exit software upgrade utility", title, JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            if (inputPort != null) {
                if (inputPort.isOpen()) {
                    inputPort.close();
                }
            }
            if (outputPort != null) {
                if (outputPort.isOpen()) {
                    outputPort.close();
                }
            }
            System.out.println("Exit called");
            System.out.flush();
            System.exit(0);
        }
    }//GEN-LAST:event_exitForm

    /**
     * Reads the first 256 bytes of the image header. The title is the zero-terminated text from
     * offset 64, and each number is a 32-bit big-endian value. Any exception is only printed, so
     * the fields keep their defaults.
     */
    private void getProperties(){
        try{

            InputStream in=this.getClass().getResourceAsStream("/code.img");
            byte[] l=new byte[256];

            in.read(l,0,256);
            in.close();
            
            title="";
            // Characters are taken one byte each until the first zero byte.
            for (int i=64;l[i]!=0;i++){
                title+=(char)l[i];
            }

            // The header text is wrapped with a fixed prefix and suffix before it becomes the
            // frame title.
            title="Acme Audio - "+title+" Software Update Utility";

            System.out.println("title="+title);

            // Masking with 0xff stops sign extension, so bytes 00 00 01 2C give 300.
            system = ((l[96]&0xff)<<24)|
                    ((l[97]&0xff)<<16)|
                    ((l[98]&0xff)<<8)|
                    ((l[99]&0xff)<<0);
            System.out.println("system="+system);
            
            // So system 0 gives ID 5 and system 1 gives ID 6.
            midiID=system+5;

            ver = ((l[100]&0xff)<<24)|
                    ((l[101]&0xff)<<16)|
                    ((l[102]&0xff)<<8)|
                    ((l[103]&0xff)<<0);
            System.out.println("ver="+ver);

            sub = ((l[104]&0xff)<<24)|
                    ((l[105]&0xff)<<16)|
                    ((l[106]&0xff)<<8)|
                    ((l[107]&0xff)<<0);
            System.out.println("sub="+sub);

            issue = ((l[108]&0xff)<<24)|
                    ((l[109]&0xff)<<16)|
                    ((l[110]&0xff)<<8)|
                    ((l[111]&0xff)<<0);
            System.out.println("issue="+issue);

            serial = ((l[116]&0xff)<<24)|
                    ((l[117]&0xff)<<16)|
                    ((l[118]&0xff)<<8)|
                    ((l[119]&0xff)<<0);
            System.out.println("serial="+serial);

            fileLen = ((l[240]&0xff)<<24)|
                    ((l[241]&0xff)<<16)|
                    ((l[242]&0xff)<<8)|
                    ((l[243]&0xff)<<0);
            fileLen+=4;
            System.out.println("fileLen="+fileLen);
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setTitleDetails(){
            setTitle(title);
    }

    private void setVersionDetails(){
        // For ver 2, sub 1 and issue 7 the label reads "Version 2.1/7".
        versionLabel.setText("Version "+ver+'.'+sub+'/'+issue);
    }

    /**
     * Enumerates every MIDI device. A device with any transmitter goes in the input list and one
     * with any receiver goes in the output list, so one device can appear in both, and names
     * starting with "Java Sound" are left out. Two devices with the same label share one table
     * entry, the later one winning, while the combo shows both.
     */
    private void setPorts(){
        outputPortHash=new Hashtable();
        inputPortHash=new Hashtable();


        MidiDevice d=null;

        MidiDevice.Info[] infos=MidiSystem.getMidiDeviceInfo();
        for (int i=0;i<infos.length;i++){
            try{
                // A device that cannot be obtained is logged and skipped.
                d=MidiSystem.getMidiDevice(infos[i]);
            }catch(MidiUnavailableException ex){
                ex.printStackTrace();
                continue;
            }
            System.out.println(infos[i].getName()+", "+infos[i].getDescription()+", "+d.getClass().getName());
            if (d.getMaxTransmitters()!=0){
                if (!infos[i].getName().startsWith("Java Sound")){
                    // put comes before addItem because adding the first item selects it, and the
                    // combo's action handler then looks that label up in this table.
                    inputPortHash.put(infos[i].getName()+" ("+infos[i].getDescription()+")", d);
                    inPortCombo.addItem(infos[i].getName()+" ("+infos[i].getDescription()+")");
                }
            }
            if (d.getMaxReceivers()!=0){
                if (!infos[i].getName().startsWith("Java Sound")){
                    outputPortHash.put(infos[i].getName()+" ("+infos[i].getDescription()+")", d);
                    outPortCombo.addItem(infos[i].getName()+" ("+infos[i].getDescription()+")");
                }
            }
        }
    }


    /** Creates new form */
    public awsupdate() {

        // getProperties runs first because setTitleDetails and setVersionDetails use its fields,
        // and setPorts must follow initComponents because it fills the combos.
        getProperties();
        
        
        initComponents ();
        setTitleDetails();
        setVersionDetails();
        setPorts();
        
        setSize(getSize().width,getSize().height+25);
        setLocationRelativeTo(null);
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        try{
                // If the system look and feel cannot be set, the error is ignored and the default
                // look stays.
                UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){
        }

        new awsupdate().show();
    }
}
