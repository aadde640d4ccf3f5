package com.ixbero.hydrone.screencalibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.ixbero.hydrone.screencalibrate.activity.UpdateActivity;
import com.ixbero.hydrone.screencalibrate.service.FirmwareUpdater;
import com.ixbero.hydrone.screencalibrate.service.FrameCodec;

import app.crypto.StreamCipher;
import app.touch.model.Chunk;
import app.touch.model.ImmutableBytes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

public class UpdateTest extends OnDevice {
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private UpdateActivity openUpdate() {
        UpdateActivity update = openFromMenu(R.id.btnUpdate, UpdateActivity.class);
        // mode 4 connects once, which tells the app the frame's model
        host.runFor(500);
        return update;
    }

    /**
     * A .hwf file: 4 seed bytes, then StreamCipher over 896 bytes ahead of the firmware, the
     * firmware, and a 128-byte header with the model code at 4..6 and the file length at 28..30.
     */
    private static byte[] hwf(byte[] firmware, int modelCode) {
        int length = firmware.length + 1028;
        byte[] plain = new byte[length - 4];
        System.arraycopy(firmware, 0, plain, 896, firmware.length);
        int header = length - 4 - 128;
        for (int i = 0; i < 128; i++) {
            plain[header + i] = (byte) (0x40 + i);
        }
        plain[header + 4] = (byte) modelCode;
        plain[header + 5] = (byte) (modelCode >> 8);
        plain[header + 6] = 0;
        plain[header + 28] = (byte) length;
        plain[header + 29] = (byte) (length >> 8);
        plain[header + 30] = 0;
        byte[] file = new byte[length];
        file[0] = 1;
        file[1] = 2;
        file[2] = 3;
        file[3] = 4;
        byte[] keystream = new byte[length - 4];
        StreamCipher cipher = new StreamCipher();
        cipher.init();
        cipher.encrypt(length & 0xFFFF, file, keystream, length);
        for (int i = 0; i < plain.length; i++) {
            file[4 + i] = (byte) (plain[i] ^ keystream[i]);
        }
        return file;
    }

    private void copyToDrive(String name, byte[] bytes) throws IOException {
        Files.write(new File(drive.getRoot(), name).toPath(), bytes);
        host.plugInDrive(drive.getRoot());
    }

    @Test
    public void hwfFileForTheFramesModelGoesThroughFirmwareUpdater2() throws IOException {
        byte[] firmware = new byte[900];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        // the stand-in is a "middle size" frame, model code 0x2b50
        byte[] file = hwf(firmware, 0x2b50);
        copyToDrive("touch.hwf", file);
        plugIn();
        openUpdate().findViewById(R.id.btnHwUpdate).performClick();

        assertTrue(host.until(() -> Screen.text(R.string.update_successfully).equals(Screen.dialogTip()), 10000));
        assertArrayEquals(firmware, frame.firmware.toByteArray());
        assertEquals(0x40, frame.verifyBlock[0]);
        assertEquals(0x50, frame.verifyBlock[4]);
    }

    /** A .upar file: 198 bytes, their sum in 198..199, then 100 more. */
    private static byte[] upar() {
        byte[] upar = new byte[300];
        int sum = 0;
        for (int i = 0; i < 198; i++) {
            upar[i] = (byte) (i + 3);
            sum += upar[i] & 0xff;
        }
        upar[198] = (byte) sum;
        upar[199] = (byte) (sum >> 8);
        return upar;
    }

    @Test
    public void uparFileWithItsChecksumGoesThroughFirmwareUpdater() throws IOException {
        byte[] upar = upar();
        copyToDrive("touch.upar", upar);
        plugIn();
        openUpdate().findViewById(R.id.btnHwUpdate).performClick();

        assertTrue(host.until(() -> Screen.text(R.string.update_successfully).equals(Screen.dialogTip()), 10000));
        assertArrayEquals(Arrays.copyOf(upar, 200), Arrays.copyOfRange(frame.parameters, 15, 215));
    }

    @Test
    public void missingDriveMissingFileAndOtherModelEachSaySo() throws IOException {
        // internal storage is no USB drive, even with a firmware file on it
        File internal = drive.newFolder("internal");
        Files.write(new File(internal, "touch.upar").toPath(), upar());
        ShadowStorageManager storage = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE));
        storage.addStorageVolume(new StorageVolumeBuilder("internal", internal, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(false).build());
        plugIn();
        UpdateActivity update = openUpdate();

        update.findViewById(R.id.btnHwUpdate).performClick();
        assertEquals(Screen.text(R.string.please_insert_the_USB_flash_disk_first), Screen.dialogTip());

        copyToDrive("notes.txt", new byte[10]);
        update.findViewById(R.id.btnHwUpdate).performClick();
        assertEquals(Screen.text(R.string.the_USB_flash_drive_has_no_hardware_file), Screen.dialogTip());

        new File(drive.getRoot(), "notes.txt").delete();
        copyToDrive("other.hwf", hwf(new byte[100], 0x2768));
        update.findViewById(R.id.btnHwUpdate).performClick();
        assertTrue(Screen.toasted(R.string.file_version_is_not_compatiable));
    }

    private final List<byte[]> writes = new ArrayList<>();

    @Subscribe
    public void onWrite(ImmutableBytes frame) {
        writes.add(frame.getBytes());
    }

    @Test
    public void aNewStartAfterAnInterruptedUpdateWaitsForThreeAcksAgain() {
        FirmwareUpdater updater = new FirmwareUpdater(null);
        EventBus.getDefault().register(this);
        byte[] ack = FrameCodec.encodeMaskedFrame(40, new byte[0], false);
        byte[] readParameters = FrameCodec.encodeMaskedFrame(42, new byte[0], false);
        for (int start = 0; start < 2; start++) {
            // the second start comes while the first waits for the parameter block
            writes.clear();
            updater.start();
            for (int i = 0; i < 3; i++) {
                updater.onEventBackgroundThread(new Chunk(ack));
            }
            assertArrayEquals(readParameters, writes.get(writes.size() - 1));
        }
        updater.release();
    }

    @Test
    public void pickedFileUriIsShownAsItsPath() {
        UpdateActivity update = openUpdate();

        Shadows.shadowOf(update).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///storage/usb/touch.hwf")));
        assertEquals("/storage/usb/touch.hwf", ShadowToast.getTextOfLatestToast());
    }
}
