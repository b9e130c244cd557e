/*
 * Drives the chair link's command jobs through CommandService against StandInChair under
 * Robolectric, then checks what the chair holds, which frames it received and which handler
 * callbacks fired. setUp installs a chair and starts the services before each test, and registers
 * a BtCmdHandler that copies every callback into shared fields: the two slot lists and an event
 * log. Each test pairs the chair and calls one command. It then waits with pumpUntil for the
 * matching callback, and every wait's result is asserted. tearDown removes the chair, so each test
 * starts with its own.
 */
package com.quaritec.massagechair.bluetooth;

import static chair.StandInChair.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import chair.StandInChair;

import com.quaritec.massagechair.feature.common.BtCmdHandler;
import com.quaritec.massagechair.feature.common.CommandService;
import com.quaritec.massagechair.util.AppSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chair link's command jobs through CommandService and UartService against the stand-in
 * chair: reading the program slots and sending a program (normal and trial), with the framing
 * branches of the two file streams and a stream the chair refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ChairLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that handler callbacks and the test's polling can use the list from
     * different threads; entries are "trial" and "sent".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private StandInChair chair;
    private CommandService cs;
    /**
     * Set only by downloadMassageProgramList; both stay null until the first slot read answers.
     */
    private ArrayList<Character> bmpSlots, datSlots;

    @Before
    public void setUp() {
        chair = StandInChair.install();
        cs = StandInChair.startServices().get();
        // Each callback leaves a trace the tests can wait on or assert, since the service reports
        // results only through this handler.
        cs.setBtCmdHandler(new BtCmdHandler() {
            @Override
            public void updateTrialStatus() {
                events.add("trial");
            }

            @Override
            public void handleProgramTransferSuccessfully() {
                events.add("sent");
            }

            @Override
            public void downloadMassageProgramList(ArrayList<Character> bmp, ArrayList<Character> dat) {
                bmpSlots = bmp;
                datSlots = dat;
            }
        });
    }

    @After
    public void tearDown() {
        chair.remove();
    }

    private void readSlots() {
        // Clearing first means the wait can end only on the answer to this request, never on a
        // list left over from an earlier read.
        datSlots = null;
        cs.onReadAllUiLoadStatus();
        assertTrue(pumpUntil(() -> datSlots != null, 5000));
    }

    /**
     * Deterministic bytes that differ from one position to the next, e.g. seed 1 gives 1, 32, 63,
     * 94; at i = 9 the sum 280 wraps to 24 through the byte cast.
     */
    private static byte[] file(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + i * 31);
        }
        return b;
    }

    /** Sends both files to a slot as TransferProgramActivity does and waits for the report. */
    private void send(int slot, byte[] dat, byte[] bmp, boolean trial) throws IOException {
        File datFile = new File(app.getFilesDir(), "p.dat");
        File bmpFile = new File(app.getFilesDir(), "p.bmp");
        try (FileOutputStream out = new FileOutputStream(datFile)) {
            out.write(dat);
        }
        try (FileOutputStream out = new FileOutputStream(bmpFile)) {
            out.write(bmp);
        }
        // Only the .DAT path is passed to the transfer call; the .BMP path is read from
        // AppSetting, and onUpdateProgramPage picks the slot, so both must be set before the
        // transfer starts.
        AppSetting.setProgramNotSendBmpPath(app, bmpFile.getPath());
        cs.onUpdateProgramPage(slot);
        if (trial) {
            cs.onTransferTrialDatFile(datFile.getPath());
        } else {
            cs.onTransferDatFile(datFile.getPath());
        }
        // Passes only once handleProgramTransferSuccessfully has fired, within 40 seconds.
        assertTrue(pumpUntil(() -> events.contains("sent"), 40000));
    }

    @Test
    public void readsTheSlotsTheChairHolds() {
        // Slot n shows up at index n - 1 of the 24-character flag string, so slots 3 and 17 set
        // indexes 2 and 16.
        chair.fillSlot(3);
        chair.fillSlot(17);
        chair.pairWith(cs);
        readSlots();
        assertEquals(24, datSlots.size());
        assertEquals("001000000000000010000000", join(bmpSlots));
        assertEquals("001000000000000010000000", join(datSlots));
        assertTrue(chair.frames().contains("C30EFF32"));
        assertTrue(chair.frames().contains("C301FF3D"));
    }

    @Test
    public void sendsAProgramInTwoCheckedStreams() throws IOException {
        chair.pairWith(cs);
        // 35 data bytes fill the last .DAT frame, so its XOR goes alone; 2061 .BMP bytes cross a
        // 2048-byte block.
        byte[] dat = file(35, 1);
        byte[] bmp = file(2061, 7);
        send(5, dat, bmp, false);
        assertArrayEquals(dat, chair.datFile(5));
        assertArrayEquals(bmp, chair.bmpFile(5));
        assertFalse(chair.isTrial(5));
        assertFalse(events.contains("trial"));
        // No frame failed the chair's checks, across both streams.
        assertEquals(0, chair.badFrames());
        assertTrue(chair.frames().contains("C307FF3B"));
        // Reading again confirms that slot 5, at index 4, now reports both files.
        readSlots();
        assertEquals('1', (char) datSlots.get(4));
        assertEquals('1', (char) bmpSlots.get(4));
    }

    @Test
    public void sendsATrialWithTheTrialCommands() throws IOException {
        chair.pairWith(cs);
        send(2, file(64, 3), file(102, 5), true);
        assertTrue(chair.hasProgram(2));
        assertTrue(chair.isTrial(2));
        assertTrue(events.contains("trial"));
        assertTrue(chair.frames().contains("C311FF2D"));
        assertTrue(chair.frames().contains("C312FF2E"));
        // A trial send must not also issue the normal-send frame that the previous test requires.
        assertFalse(chair.frames().contains("C307FF3B"));
    }

    @Test
    public void aStreamTheChairRefusesRecordsNoTrial() throws IOException {
        chair.pairWith(cs);
        // A .DAT shorter than one frame goes out padded, longer than its length field says.
        send(4, file(10, 9), file(102, 5), true);
        // send has already seen "sent", so the service reports the transfer as finished even
        // though the chair stored nothing for the slot.
        assertNull(chair.datFile(4));
        assertFalse(chair.hasProgram(4));
        assertFalse(events.contains("trial"));
    }

    @Test
    public void aShortFirmwareFrameFromTheChairIsIgnored() throws Exception {
        chair.pairWith(cs);
        // A 0xCB frame has its XOR at byte 6; this one stops at byte 5.
        chair.notifyUnasked((byte) 0xCB, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05);
        // Runs the main-thread work the unrequested notification queued before the slot read, so
        // the short frame is handled first.
        shadowOf(Looper.getMainLooper()).idle();
        // A full slot read still completes afterwards, so the ignored frame left the link usable.
        readSlots();
        assertEquals(24, datSlots.size());
    }

    private static String join(List<Character> chars) {
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            sb.append(c);
        }
        return sb.toString();
    }
}
