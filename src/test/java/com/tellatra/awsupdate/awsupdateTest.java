package com.tellatra.awsupdate;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.Window;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

public class awsupdateTest {

    private awsupdate app;

    /** Starts the program through main() and returns the window it shows. */
    private awsupdate start() throws Exception {
        awsupdate.main(new String[0]);
        for (Frame f : Frame.getFrames()){
            if ((f instanceof awsupdate)&&f.isShowing()){
                app=(awsupdate)f;
            }
        }
        return app;
    }

    @After
    public void closeWindows(){
        for (Window w : Window.getWindows()){
            w.dispose();
        }
    }

    @Test
    public void startShowsTitleAndVersionFromImageHeader() throws Exception {
        start();
        assertEquals("Acme Audio - Placeholder Software Update Utility", app.getTitle());
        assertEquals("Version 1.2/3", ((JLabel)app.getContentPane().getComponent(0)).getText());
    }
}
