import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void wrapAngleKeepsTheDirectionInsideMinusPiToPi() {
        assertEquals(1.0F, MathUtil.wrapAngle(1.0F), 0.0F);
        assertEquals((float) Math.PI, MathUtil.wrapAngle((float) Math.PI), 0.0F);
        assertEquals("the range is open at -pi", Math.PI, MathUtil.wrapAngle(-(float) Math.PI), 1e-6);
        float[] angles = { 3.5F, -3.5F, 7.0F, -7.0F, 20.0F, -20.0F, 1000.0F, (float) (3 * Math.PI), -(float) Math.PI };
        for (float a : angles) {
            float r = MathUtil.wrapAngle(a);
            assertTrue(a + " -> " + r, r >= -Math.PI - 1e-6 && r <= Math.PI + 1e-6);
            assertEquals("sin " + a, Math.sin(a), Math.sin(r), 1e-4);
            assertEquals("cos " + a, Math.cos(a), Math.cos(r), 1e-4);
            assertEquals("normalizeAngle " + a, r, MathUtil.normalizeAngle(a), 0.0F);
        }
    }

    @Test
    public void atan2MatchesMathAtan2InAllQuadrants() {
        for (int deg = -179; deg <= 180; deg++) {
            double rad = Math.toRadians(deg);
            for (float len : new float[] { 0.01F, 1.0F, 250.0F }) {
                float y = (float) (len * Math.sin(rad));
                float x = (float) (len * Math.cos(rad));
                assertEquals(deg + " deg, length " + len, Math.atan2(y, x), MathUtil.atan2(y, x), 2e-6);
            }
        }
        assertEquals(0.0F, MathUtil.atan2(0.0F, 0.0F), 0.0F);
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        assertEquals("1:23.45", MathUtil.formatTime(83.456F));
        assertEquals("0:00.00", MathUtil.formatTime(0.0F));
        assertEquals("0:59.99", MathUtil.formatTime(59.999F));
        assertEquals("10:05.07", MathUtil.formatTime(605.07F));
        assertEquals("--:--.--", MathUtil.formatTime(-1.0F));
    }

    @Test
    public void appendTimeWritesFromPosOverAnOldLongerText() {
        StringBuffer sb = new StringBuffer("LAP 12:34.56 OLD TEXT");
        NumberText.appendTime(sb, 4, 61230, ":.", false);
        assertEquals("LAP 1:01.23", sb.toString());
        NumberText.appendTime(sb, 2, -5, "'\"", false);
        assertEquals("LA0'00\"00", sb.toString());
    }
}
