package com.belsavik.mobilebenefits.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until MobileBenefits compiles
public class FileCacheTest {
    @Test
    public void savedFileIsReadBackAndWipedOnClear() {
        FileCache cache = FileCache.getInstance(RuntimeEnvironment.getApplication());
        File file = cache.saveFile(new byte[] {1, 2, 3}, "image/jpeg");
        assertArrayEquals(new byte[] {1, 2, 3}, FileCache.readBytes(file));
        cache.clearAll();
        assertFalse(file.exists());
    }
}
