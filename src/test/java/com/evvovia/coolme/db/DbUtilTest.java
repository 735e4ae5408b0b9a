/*
 * Round-trips each entity through its DAO from DbUtil: insert, update by key, read back with
 * findAll and compare. The whitelist is also checked for delete by package name. Values are
 * compared through toString or the getters, so every stored column and its type is checked at
 * once. The last two tests cover nulls: one written through a DAO, and one from a raw SQL insert
 * that leaves a numeric column out.
 */
package com.evvovia.coolme.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachEntityComesBackWithItsTypesAndUpdatesOnlyByItsKey() {
        DbUtil.TemperatureDao readings = DbUtil.createTemperatureDao(app);
        TemperatureInfo reading = new TemperatureInfo();
        reading.setDayTime("2024_05_01");
        reading.setRealTime(1714550400123L);
        reading.setRealTemperature(36.6f);
        readings.insert(reading);
        reading.setRealTemperature(37.1f);
        // update returns the number of rows changed, so 1 means the edited object's key matched
        // the stored row.
        assertEquals(1, readings.update(reading));
        assertEquals(reading.toString(), readings.findAll().get(0).toString());

        DbUtil.DropTemeratureDao drops = DbUtil.createDropTemperaureDao(app);
        drops.insert(drop("2024_05_01", 2, 2.8f));
        drops.insert(drop("2024_05_02", 1, 0.7f));
        // Updating the 2024_05_01 day changes only that row, to 3 and 4.2, while 2024_05_02 keeps
        // 1 and 0.7, as the joined string below shows.
        assertEquals(1, drops.update(drop("2024_05_01", 3, 4.2f)));
        StringBuilder shown = new StringBuilder();
        for (DropTemperatureInfo d : drops.findAll()) {
            shown.append(d.getDay()).append('|').append(d.getDropCount()).append('|').append(d.getDropTemerature()).append(' ');
        }
        assertEquals("2024_05_01|3|4.2 2024_05_02|1|0.7 ", shown.toString());

        DbUtil.SkinDao skins = DbUtil.createSkinDao(app);
        SkinInfo skin = new SkinInfo();
        skin.setSkinId("frost");
        skin.setConsumeIceCount(12);
        skin.setUnlockTime(1714550400123L);
        skin.setStyleName("style_frost");
        skin.setImageName("image_frost");
        skin.setType(2);
        skin.setRetain1("a");
        skin.setRetain2("b");
        skins.insert(skin);
        skin.setType(3);
        assertEquals(1, skins.update(skin));
        SkinInfo back = skins.findAll().get(0);
        assertEquals(skin.toString(), back.toString());
        // The int count is also checked on its own, not only as part of the toString comparison.
        assertEquals(12, back.getConsumeIceCount());

        DbUtil.WhiteListDao whiteList = DbUtil.createWhiteListDao(app);
        whiteList.insert(new WhiteListInfo("com.game.one"));
        whiteList.insert(new WhiteListInfo("com.chat.two"));
        // delete takes the package name and returns the number of rows removed. The list
        // comparison relies on WhiteListInfo equality.
        assertEquals(1, whiteList.delete("com.game.one"));
        assertEquals(Arrays.asList(new WhiteListInfo("com.chat.two")), whiteList.findAll());
    }

    @Test
    public void aNullFieldIsStoredAsNullAndTheOtherColumnsStillAre() {
        SkinInfo skin = new SkinInfo();
        skin.setSkinId("ice");
        skin.setImageName("image_ice");
        skin.setType(2);
        DbUtil.SkinDao skins = DbUtil.createSkinDao(app);
        // Style name, ice count and unlock time were never set, so the insert writes their
        // defaults alongside the set columns.
        skins.insert(skin);
        assertEquals(skin.toString(), skins.findAll().get(0).toString());

        skin.setStyleName("style_ice");
        // Setting the image name to null on update must store null rather than keep the old value.
        skin.setImageName(null);
        skin.setType(4);
        assertEquals(1, skins.update(skin));
        assertEquals(skin.toString(), skins.findAll().get(0).toString());
    }

    @Test
    public void aNullNumericColumnLeavesItsFieldAtZeroAndFillsTheRest() {
        // drop_tempt_count is left out of the INSERT, so it is NULL in the row, and the degree
        // goes in as the text '1.5'.
        new DbHelper(app).getWritableDatabase().execSQL("INSERT INTO " + DbHelper.TABLE_NAME_DROP_TEMPERATURE
                + " (drop_tempt_day, drop_tempt_degree) VALUES ('2024_05_03', '1.5')");
        DropTemperatureInfo d = DbUtil.createDropTemperaureDao(app).findAll().get(0);
        assertEquals("2024_05_03|0|1.5", d.getDay() + '|' + d.getDropCount() + '|' + d.getDropTemerature());
    }

    private static DropTemperatureInfo drop(String day, int count, float degrees) {
        DropTemperatureInfo info = new DropTemperatureInfo();
        info.setDay(day);
        info.setDropCount(count);
        info.setDropTemerature(degrees);
        return info;
    }
}
