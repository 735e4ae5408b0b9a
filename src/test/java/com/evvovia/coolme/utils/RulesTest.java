/*
 * Checks small utility rules: Celsius-to-Fahrenheit conversion rounded to whole degrees, drop
 * conversion by scale only, email validation, MD5 hex output and thumbnail cropping in FileUtil.
 * The thumbnail test writes a real 60 x 40 PNG with ImageIO into the cache directory, so there is
 * a file to decode.
 */
package com.evvovia.coolme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void readingsConvertToWholeFahrenheitAndDropsOnlyScale() {
        // Readings use F = C × 1.8 + 32, rounded to a whole degree: 36.6 gives 97.88, so 98, and
        // 36.9 gives 98.42, so 98 as well.
        assertEquals(98f, TemperatureCalculator.transformCelsiusToFahrenheit(36.6f), 0f); // 97.88
        assertEquals(98f, TemperatureCalculator.transformCelsiusToFahrenheit(36.9f), 0f); // 98.42
        assertEquals(212f, TemperatureCalculator.transformCelsiusToFahrenheit(100f), 0f);
        assertEquals(-40f, TemperatureCalculator.transformCelsiusToFahrenheit(-40f), 0f);
        // A drop is a difference, so it is scaled by 1.8 with no 32 added: 1.6 gives 2.88, and 0
        // stays 0.
        assertEquals(2.88f, TemperatureCalculator.transformDropedTemperature(1.6f), 1e-5f);
        assertEquals(0f, TemperatureCalculator.transformDropedTemperature(0f), 0f);
    }

    @Test
    public void isEmail() {
        assertTrue(Utils.isEmail("ann@coolme.example"));
        assertTrue(Utils.isEmail("a.b+c@mail.co"));
        // Null, empty, a missing domain or local part, and a space in the address all fail.
        assertFalse(Utils.isEmail(null));
        assertFalse(Utils.isEmail(""));
        assertFalse(Utils.isEmail("ann"));
        assertFalse(Utils.isEmail("ann@"));
        assertFalse(Utils.isEmail("@coolme.example"));
        assertFalse(Utils.isEmail("ann smith@coolme.example"));
    }

    @Test
    public void md5IsLowercaseHexOfTheUtf8Bytes() {
        // The empty string, a plain ASCII string and one with non-ASCII characters check that the
        // hash is of the UTF-8 bytes, printed as lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
        assertEquals("3c5451a309fbac217d80ea8546d181e3", MD5.getMD5("K\u00fchl 37\u00b0C"));
    }

    @Test
    public void thumbnailsCropToTheScaleAndAMissingFileGivesNone() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        // width / height: 2 from the 40 x 40 square gives 40 x 20, 0.5 gives 20 x 40
        Bitmap wide = FileUtil.decodeThumbBitmapForFile(file.getPath(), 100, 100, 2f);
        Bitmap tall = FileUtil.decodeThumbBitmapForFile(file.getPath(), 100, 100, 0.5f);
        assertEquals("40x20 20x40", wide.getWidth() + "x" + wide.getHeight() + " " + tall.getWidth() + "x" + tall.getHeight());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone: no bitmap from no file
        assertNull(FileUtil.decodeThumbBitmapForFile(file.getPath() + ".gone", 100, 100, 1f));
    }
}
