/*
 * Assigns each ViewID-annotated field of an object the view found under that id inside a given
 * view.
 */
package com.evvovia.coolme.utils;

import android.view.View;

import java.lang.reflect.Field;

public class ViewIDHelper {

    public static void findViews(Object holdObj, View view) {
        // getDeclaredFields covers only the holder's own class, so annotated fields inherited from
        // a superclass are not filled.
        Field[] fields = holdObj.getClass().getDeclaredFields();
        for (Field f:fields) {
            ViewID viewID = f.getAnnotation(ViewID.class);
            if (viewID != null) {
                f.setAccessible(true);
                try {
                    // findViewById returns null for an id that is not found, and the field is then
                    // set to null.
                    f.set(holdObj,view.findViewById(viewID.value()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
