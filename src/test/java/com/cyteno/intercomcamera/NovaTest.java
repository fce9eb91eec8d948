/*
 * Runs each Novatek request type of AsycTaskNova, and the static ServiceNova calls, against the
 * camera that Host.setUp() resets before each test. It checks both the values read and the camera
 * state that a set leaves behind. It needs no activity, so it does not extend AppHarness.
 */
package com.cyteno.intercomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteno.intercomcamera.comm.AsycTaskNova;
import com.cyteno.intercomcamera.host.CameraStandIn;
import com.cyteno.intercomcamera.host.Host;
import com.cyteno.intercomcamera.service.ServiceNova;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

/** Novatek calls: AsycTaskNova's types through ServiceNova, answered by the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NovaTest {
    CameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = Host.setUp();
    }

    static String run(int type, int intArg1) throws Exception {
        // An AsyncTask can execute only once, so each call builds a new task; get() blocks until
        // the background result is in.
        AsycTaskNova task = new AsycTaskNova();
        task.setType(type);
        task.intArg1 = intArg1;
        return task.execute().get();
    }

    @Test
    public void eachTypeReturnsTheCamerasAnswer() throws Exception {
        assertEquals("Standby", run(AsycTaskNova.REQUEST_TYPE_CAMERA_STATUS, 0));
        assertEquals("1.5.1", run(AsycTaskNova.REQUEST_TYPE_BASIC_INFORMATION, 0));
        // The camera's battery of 80 falls in its 63 to 87 band and is sent as level 1, which the
        // task reports as 75.
        assertEquals("75", run(AsycTaskNova.REQUEST_TYPE_CAMERA_BATTERY_LEVEL, 0));
        assertTrue(run(AsycTaskNova.REQUEST_TYPE_WIFI_INFO, 0).contains("<SSID>CAMERA-STANDIN</SSID>"));
        assertTrue(run(AsycTaskNova.REQUEST_TYPE_SETTINGS, 0).contains("<Cmd>2005</Cmd>"));
        assertTrue(run(AsycTaskNova.REQUEST_SET_NOVA_SETTINGS, 0).contains("<Item>"));
        // While not recording, the camera answers the record-time command with Status -1, and the
        // task gives null.
        assertNull("not recording", run(AsycTaskNova.REQUEST_TYPE_RECORD_STATUS, 0));

        assertEquals(ServiceNova.Success, run(AsycTaskNova.REQUEST_RECORD_START, 0));
        assertTrue(camera.recording);
        // Read right after the start, the whole seconds of recording are still 0.
        assertEquals("0", run(AsycTaskNova.REQUEST_TYPE_RECORD_STATUS, 0));
        assertEquals("Recording", run(AsycTaskNova.REQUEST_TYPE_CAMERA_STATUS, 0));
        assertEquals(ServiceNova.Success, run(AsycTaskNova.REQUEST_RECORD_STOP, 0));
        assertTrue(!camera.recording);

        // intArg1 carries the value to set, here -1 for EV.
        assertEquals(ServiceNova.Success, run(AsycTaskNova.REQUEST_TYPE_SET_EV, -1));
        assertEquals("-1", camera.settings.get("EV"));
        assertEquals(ServiceNova.Success, run(AsycTaskNova.REQUEST_TYPE_SET_CAPTURE_SIZE, 2));
        assertEquals("2", camera.settings.get("CaptureSize"));
        assertEquals(ServiceNova.Success, run(AsycTaskNova.REQUEST_TYPE_SET_VIDEO_QUALITY, 1));
        assertEquals("1", camera.settings.get("VideoQuality"));

        assertNull("a type it does not handle", run(AsycTaskNova.REQUEST_TYPE_CAM_ID, 0));
    }

    @Test
    public void serviceNovaReadsAndSetsTheCamera() throws Exception {
        // In Videomode and not recording, command 3037 answers 0.
        assertEquals("0", ServiceNova.getCameraMod());
        assertEquals("READY", ServiceNova.getSDStatus());
        // SD state 0 is sent as 1 and read as READY; state 3 is sent as 2 and read as ERROR.
        camera.sd0 = 3;
        assertEquals("ERROR", ServiceNova.getSDStatus());
        assertEquals("0", ServiceNova.getCameraStatus());
        assertEquals("CAMERA-STANDIN", ServiceNova.getSSID());
        assertEquals("standin00", ServiceNova.getPassphrase());

        TreeMap items = ServiceNova.getFileItem();
        // The option with Index 1 under command 2002 is found under the key 01.
        assertEquals("1080P30", ((TreeMap) items.get("2002")).get("01"));
        assertEquals(items, ServiceNova.itemListToTree(ServiceNova.getMenuItemList()));
        // An item whose MenuList has an empty Option and a non-numeric Index gives null.
        assertNull(ServiceNova.itemListToTree("<LIST><Item><Cmd>1</Cmd><MenuList><Option/><Index>x</Index><Id>1</Id></MenuList></Item></LIST>"));

        assertEquals(ServiceNova.Success, ServiceNova.setResolution("1"));
        assertEquals("1", camera.settings.get("Resolution"));
        assertEquals(ServiceNova.Success, ServiceNova.setAutoRecording(true));
        assertEquals("1", camera.settings.get("AutoRecording"));
        assertEquals(ServiceNova.Success, ServiceNova.setSetting(false));
        // Resolution was just set to 1, so the device status reports Status 1 for command 2002.
        assertTrue(ServiceNova.getDeviceStatus().contains("<Cmd>2002</Cmd><Status>1</Status>"));
        assertNull(ServiceNova.parser("not xml"));

        // With answering off, each exchange is closed without a reply, and these getters give
        // null.
        camera.answering = false;
        assertNull(ServiceNova.getFWVersion());
        assertNull(ServiceNova.getCameraMod());
    }

    @Test
    public void anAnswerWithoutStatusOrValueGivesNull() throws Exception {
        // Neither an HTML page nor plain text holds a Status or Value element, so every call here
        // must give null.
        for (String reply : new String[]{"<html><body>busy</body></html>", "busy"}) {
            camera.novatekReply = reply;
            assertNull(ServiceNova.getRecTime());
            assertNull(ServiceNova.recordControl("1"));
            assertNull(ServiceNova.setResolution("1"));
            assertNull(ServiceNova.setAutoRecording(true));
            assertNull(ServiceNova.getBatteryStatus());
            assertNull(ServiceNova.getCameraStatus());
            assertNull(ServiceNova.getSSID());
        }
    }
}
