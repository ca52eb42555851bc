/*
 * Calls MonitorUtil, CRC8, AlarmConfigSP and HistoryBeanService directly, using frames built by
 * one TpmsSensorStub. A real screen is used only for the alarm limits, where lit rows are the
 * result to check. Only that test calls Phone.ready().
 */
package com.alveren.bletpms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alveren.bletpms.activity.FourTireActivity;
import com.alveren.bletpms.bean.DealBean;
import com.alveren.bletpms.bean.HistoryBean;
import com.alveren.bletpms.configSP.AlarmConfigSP;
import com.alveren.bletpms.greendao.service.HistoryBeanService;
import com.alveren.bletpms.stubs.TpmsSensorStub;
import com.alveren.bletpms.utils.CRC8;
import com.alveren.bletpms.utils.MonitorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The rules under the jobs: address check, matching, parsing and units, alarm limits, history. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final TpmsSensorStub sensor = new TpmsSensorStub(TpmsSensorStub.validMac(3));
    /**
     * Built from the stub's own address, so matching compares against the same MAC the frames
     * carry.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.getMac());

    @Test
    public void crc8ChecksTheSensorAddress() {
        // Pins the checksum routine to a fixed result on a fixed nine-byte ASCII input.
        assertEquals((byte) 0xF4, CRC8.calc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        assertTrue(CRC8.checkMacAddr(sensor.getMac()));
        // Letter case does not matter: the lowercased address still passes.
        assertTrue(CRC8.checkMacAddr(sensor.getMac().toLowerCase()));
        String mac = sensor.getMac();
        // Only the final two hex digits are changed, and the address fails.
        assertFalse(CRC8.checkMacAddr(mac.substring(0, 15) + (mac.endsWith("00") ? "01" : "00")));
        // A 14-character prefix, '-' separators, a non-hex pair, an empty string and null are each
        // rejected, returning false rather than throwing.
        assertFalse(CRC8.checkMacAddr(mac.substring(0, 14)));
        assertFalse(CRC8.checkMacAddr(mac.replace(':', '-')));
        assertFalse(CRC8.checkMacAddr("GG" + mac.substring(2)));
        assertFalse(CRC8.checkMacAddr(""));
        assertFalse(CRC8.checkMacAddr(null));
    }

    @Test
    public void matchingTakesThePayloadOfThisDeviceOnly() {
        byte[] raw = sensor.advertisement(0, 250, 30, 3.0);
        byte[] payload = MonitorUtil.getMatchedSilegyTpmsData(device, raw);
        // The payload is the 11 bytes at positions 7 to 17 of the advertisement.
        assertArrayEquals(Arrays.copyOfRange(raw, 7, 18), payload);

        BluetoothDevice otherDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TpmsSensorStub.validMac(4));
        // The same frame checked against another address matches nothing, because the payload is
        // tied to the device that sent it.
        assertNull(MonitorUtil.getMatchedSilegyTpmsData(otherDevice, raw));
        assertNull(MonitorUtil.getMatchedSilegyTpmsData(device, new byte[]{0x02, 0x01, 0x06}));
        // A frame one byte short also returns null, so a cut-off frame is rejected.
        assertNull(MonitorUtil.getMatchedSilegyTpmsData(device, Arrays.copyOf(raw, raw.length - 1)));
        raw[4] = 0x09; // the same bytes as a name, not manufacturer data
        assertNull(MonitorUtil.getMatchedSilegyTpmsData(device, raw));
    }

    @Test
    public void parsingFollowsTheFormatAndTheChosenUnits() {
        // State 2 at 4000 kPa, -40 °C and 2.9 V, parsed in the default units.
        DealBean bean = MonitorUtil.parseToBean(payload(2, 4000, -40, 2.9));
        assertEquals(2, bean.getStateByte());
        assertEquals(-40, bean.getTempByte());
        // psi is kPa divided by 6.894757, so 4000 / 6.894757 ≈ 580.15.
        assertEquals(4000 / 6.894757, bean.getPsiVal(), 0.01);
        assertEquals(2.9, bean.getVolVal(), 1e-6);
        // The default display shows kPa and °C with no decimals.
        assertEquals("4000", bean.getDisP());
        assertEquals("-40", bean.getDisT());
        assertEquals("2.9", bean.getDisV());

        // Unit 1 shows psi with one decimal and °F: 220 / 6.894757 ≈ 31.9, and 100 °C becomes 212
        // °F.
        AlarmConfigSP.savePressUnit(1);
        AlarmConfigSP.saveTempUnit(1);
        bean = MonitorUtil.parseToBean(payload(0, 220, 100, 3.0));
        assertEquals("31.9", bean.getDisP());
        assertEquals("212", bean.getDisT());
        // Unit 2 shows 220 kPa as 220 / 100 with two decimals, "2.20".
        AlarmConfigSP.savePressUnit(2);
        assertEquals("2.20", MonitorUtil.parseToBean(payload(0, 220, 0, 3.0)).getDisP());
    }

    /**
     * Builds a full advertisement and keeps only the matched payload, so parsing runs on exactly
     * what matching returns.
     */
    private byte[] payload(int state, double kPa, int tempC, double volt) {
        return MonitorUtil.getMatchedSilegyTpmsData(device, sensor.advertisement(state, kPa, tempC, volt));
    }

    @Test
    public void alarmLimitsAndStatesLightTheirRows() {
        Phone.ready();
        FourTireActivity screen = Robolectric.buildActivity(FourTireActivity.class).setup().get();
        Phone.runStartedServices();
        // Opens pairing at btn_lbPair; the first frame below pairs the sensor.
        Phone.click(screen.findViewById(R.id.btn_lbPair));
        // a leak at low pressure is the leak alarm, not the low-pressure one
        sensor.advertise(1, 100, 30, 3.0);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.lrLeakAlarm), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.played(screen, 6));
        // The lit rows are read in press, temp, vol order; for example, "101" means the pressure
        // and voltage rows are selected.
        int[] rows = {R.id.ll_lbPress, R.id.ll_lbTemp, R.id.ll_lbVol};
        // state, kPa, °C, V -> press, temp, vol rows lit
        Object[][] cases = {
                {0, 250.0, 75, 2.7, "000"},
                {0, 170.0, 76, 2.6, "111"},
                {0, 320.0, 30, 3.0, "100"},
                {1, 250.0, 30, 3.0, "100"},
                {2, 250.0, 30, 3.0, "001"},
                {3, 250.0, 30, 3.0, "010"},
        };
        // Each frame lands on the previous state, so the cases also show that rows clear once
        // values return to normal; the first case clears the row lit by the leak.
        for (Object[] c : cases) {
            sensor.advertise((int) c[0], (double) c[1], (int) c[2], (double) c[3]);
            ShadowLooper.idleMainLooper();
            StringBuilder lit = new StringBuilder();
            for (int row : rows) {
                lit.append(screen.findViewById(row).isSelected() ? '1' : '0');
            }
            // The message carries the whole case, so a failure names the frame that caused it.
            assertEquals(Arrays.toString(c), c[4], lit.toString());
        }
    }

    @Test
    public void historyKeepsTheNewestReadingPerSensor() {
        // Two saves for AA and one for BB: updateOne keeps one row per address, so AA ends with
        // its later data "03" and time 3000.
        HistoryBeanService.updateOne(new HistoryBean("AA", "01", 1000));
        HistoryBeanService.updateOne(new HistoryBean("BB", "02", 2000));
        HistoryBeanService.updateOne(new HistoryBean("AA", "03", 3000));
        List<HistoryBean> all = HistoryBeanService.findAllList();
        assertEquals(2, all.size());
        for (HistoryBean bean : all) {
            if (bean.getMacAddr().equals("AA")) {
                assertEquals("03", bean.getScanData());
                assertEquals(3000, bean.getTime());
            }
        }
    }
}
