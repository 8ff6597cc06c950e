/*
 * Stand-in for the hardware unit that awsupdate updates, for machines with no unit attached. It is
 * a Java Sound MidiDeviceProvider, registered in META-INF/services, offering one MIDI device that
 * reads the utility's sysex requests and works out each reply from them: test, download packet,
 * check sum ok and save. It is not the unit's firmware; it only lets the utility's code run.
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class MidiUnit extends MidiDeviceProvider {

    static final MidiDevice.Info INFO=new MidiDevice.Info("Update Unit Stand-in","awsupdate stubs","MIDI unit stand-in","1.0"){};

    /** The one device, handed out each time it is asked for. */
    public static final Unit UNIT=new Unit();

    public MidiDevice.Info[] getDeviceInfo(){
        return new MidiDevice.Info[]{INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info){
        if (info!=INFO){
            throw new IllegalArgumentException("no such device: "+info);
        }
        return UNIT;
    }

    public static class Unit implements MidiDevice {
        private boolean open=false;
        private final List<Receiver> receivers=new ArrayList<>();
        private final List<Transmitter> transmitters=new ArrayList<>();

        /** The downloaded image, by packet position, and the check sum each packet carried. */
        public byte[] memory=new byte[0];
        private final TreeMap<Integer,Integer> packetSums=new TreeMap<>();
        private boolean checked=false;

        /** What the last successful save stored. */
        public byte[] saved=null;

        public MidiDevice.Info getDeviceInfo(){
            return INFO;
        }

        public void open(){
            open=true;
        }

        public synchronized void close(){
            open=false;
            transmitters.clear();
        }

        public boolean isOpen(){
            return open;
        }

        public long getMicrosecondPosition(){
            return -1;
        }

        public int getMaxReceivers(){
            return -1;
        }

        public int getMaxTransmitters(){
            return -1;
        }

        public synchronized Receiver getReceiver(){
            Receiver r=new Receiver(){
                public void send(MidiMessage message,long timeStamp){
                    request(message.getMessage());
                }
                public void close(){
                    synchronized (Unit.this){
                        receivers.remove(this);
                    }
                }
            };
            receivers.add(r);
            return r;
        }

        public synchronized List<Receiver> getReceivers(){
            return new ArrayList<>(receivers);
        }

        public synchronized Transmitter getTransmitter(){
            Transmitter t=new Transmitter(){
                private Receiver receiver;
                public void setReceiver(Receiver receiver){
                    this.receiver=receiver;
                }
                public Receiver getReceiver(){
                    return receiver;
                }
                public void close(){
                    synchronized (Unit.this){
                        transmitters.remove(this);
                    }
                }
            };
            transmitters.add(t);
            return t;
        }

        public synchronized List<Transmitter> getTransmitters(){
            return new ArrayList<>(transmitters);
        }

        /** Reads F0 2B 00 00 id 01 10 cmd ...; anything else, or an id other than 5 (AWS) or 6 (XRACK), is ignored. */
        synchronized void request(byte[] d){
            if ((d.length<9)||(d[0]!=(byte)0xF0)||(d[1]!=0x2B)||(d[2]!=0)||(d[3]!=0)||(d[5]!=1)||(d[6]!=0x10)){
                return;
            }
            int id=d[4];
            int system=id-5;
            if ((system!=0)&&(system!=1)){
                return;
            }
            if (d[7]==1){
                System.out.println("unit: test, system "+system);
                reply(id,1,new byte[]{(byte)system,0,0,0,0,0,0,0,0,0,0,0});
            }else if (d[7]==2){
                int pos=join(d,8);
                int len=join(d,13);
                int sum=join(d,18);
                if (pos==0){
                    memory=new byte[0];
                    packetSums.clear();
                }
                checked=false;
                // 7 data bytes travel as a lead byte holding their top bits, then their low 7 bits.
                byte[] data=new byte[len];
                int at=(system==1)?24:23;
                for (int i=0;i<len;i+=7,at+=8){
                    for (int j=0;j<7;j++){
                        data[i+j]=(byte)(d[at+1+j]|(((d[at]>>j)&1)<<7));
                    }
                }
                if (memory.length<pos+len){
                    memory=Arrays.copyOf(memory,pos+len);
                }
                System.arraycopy(data,0,memory,pos,len);
                packetSums.put(pos,sum);
                int status=(sum16(data)==sum)?1:0;
                System.out.println("unit: packet at "+pos+", "+len+" bytes, status "+status);
                reply(id,2,concat(new byte[]{(byte)status},split(pos),split(len),split(sum)));
            }else if (d[7]==3){
                int packets=0;
                for (int s : packetSums.values()){
                    packets=0xFFFF&(packets+s);
                }
                int kept=sum16(memory);
                checked=(memory.length>0)&&(packets==kept);
                System.out.println("unit: check sum, packets "+packets+", memory "+kept);
                reply(id,3,concat(new byte[]{(byte)(checked?1:0)},split(packets),split(kept)));
            }else if (d[7]==4){
                if (!checked){
                    byte[] text="no checked image to save".getBytes();
                    System.out.println("unit: save refused");
                    reply(id,7,concat(new byte[]{(byte)text.length},text));
                    return;
                }
                for (int step=1;step<=11;step++){
                    reply(id,5,new byte[]{(byte)step});
                }
                saved=memory.clone();
                System.out.println("unit: saved "+saved.length+" bytes");
                reply(id,6,new byte[0]);
            }
        }

        /** Sends F0 2B 00 00 id 01 10 cmd body F7 to every open transmitter's receiver. */
        private void reply(int id,int cmd,byte[] body){
            byte[] m=concat(new byte[]{(byte)0xF0,0x2B,0,0,(byte)id,1,0x10,(byte)cmd},body,new byte[]{(byte)0xF7});
            try{
                SysexMessage msg=new SysexMessage(m,m.length);
                for (Transmitter t : new ArrayList<>(transmitters)){
                    if (t.getReceiver()!=null){
                        t.getReceiver().send(msg,-1);
                    }
                }
            }catch(InvalidMidiDataException ex){
                throw new IllegalStateException(ex);
            }
        }
    }

    /** A 32-bit value as five sysex bytes: the top 4 bits, then four 7-bit groups. */
    static byte[] split(int v){
        return new byte[]{(byte)((v>>28)&15),(byte)((v>>21)&127),(byte)((v>>14)&127),(byte)((v>>7)&127),(byte)(v&127)};
    }

    static int join(byte[] d,int at){
        return (d[at]<<28)|(d[at+1]<<21)|(d[at+2]<<14)|(d[at+3]<<7)|d[at+4];
    }

    static int sum16(byte[] b){
        int sum=0;
        for (byte x : b){
            sum=0xFFFF&(sum+(x&0xFF));
        }
        return sum;
    }

    static byte[] concat(byte[]... parts){
        byte[] all=new byte[0];
        for (byte[] p : parts){
            int at=all.length;
            all=Arrays.copyOf(all,at+p.length);
            System.arraycopy(p,0,all,at,p.length);
        }
        return all;
    }
}
