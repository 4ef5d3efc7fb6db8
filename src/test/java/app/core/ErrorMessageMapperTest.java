package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessageMapperTest {
    private final ErrorMessageMapper m = ErrorMessageMapper.INSTANCE;

    @Test
    public void reasonsPickTheirMessages() {
        assertEquals(StringRes.stringH0, m.messageFor("quota_exceeded", "calls"));
        assertEquals(StringRes.stringv0, m.messageFor("quota_exceeded", null));
        assertEquals(StringRes.stringA0, m.messageFor("rate_limited", null));
        assertEquals(StringRes.stringA0, m.messageFor("too_many_sessions", null));
        assertEquals(StringRes.stringr, m.messageFor("audio_too_large", null));
        assertEquals(StringRes.stringl, m.messageFor("token_invalid", null));
        assertEquals(StringRes.stringm, m.messageFor("token_expired", null));
        assertEquals(StringRes.stringI0, m.messageFor("text_too_large", null));
        assertEquals(StringRes.stringf1, m.messageFor("unknown_route", null));
        assertEquals(StringRes.stringn0, m.messageFor("closed_1011", "calls"));
    }

    @Test
    public void everyMessageIdIsAStringResource() {
        Context ctx = RuntimeEnvironment.getApplication();
        int[] ids = {StringRes.stringH0, StringRes.stringv0, StringRes.stringA0, StringRes.stringr, StringRes.stringl,
                StringRes.stringm, StringRes.stringI0, StringRes.stringf1, StringRes.stringn0};
        for (int id : ids) {
            assertEquals("string", ctx.getResources().getResourceTypeName(id));
            assertFalse(ctx.getString(id).trim().isEmpty());
        }
        assertNotEquals(ctx.getString(StringRes.stringH0), ctx.getString(StringRes.stringv0));
    }
}
