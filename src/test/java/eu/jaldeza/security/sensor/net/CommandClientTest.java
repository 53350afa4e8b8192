package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ValveStandIn server;
    private SensorConfigStore store;

    @Before public void start() throws Exception {
        server = ValveStandIn.start();
        store = StandInPairing.licensedAndPaired(context, server);
    }

    @After public void stop() { server.stop(); }

    /** Poll, claim and acknowledge; a result that did not get through is resent, not the command run again. */
    @Test public void pollBeginAcknowledgeRoundTrip() throws Exception {
        String id = server.queueCommand("SET_SENSITIVITY", new JSONObject().put("sensitivity", 3));
        CommandClient client = new CommandClient(context);
        List<CommandClient.Command> commands = client.poll();
        assertEquals(1, commands.size());
        assertEquals("SET_SENSITIVITY", commands.get(0).action());
        assertEquals(3, commands.get(0).arguments().getInt("sensitivity"));
        assertTrue(client.begin(id));
        assertFalse("a command in flight is not run twice", client.begin(id));

        server.setRefusing(true);
        client.acknowledge(id, "acknowledged", "Sensitivity set");
        assertFalse("a finished command is not run again", client.begin(id));
        ValveStandIn.waitFor(() -> server.refusedCalls().contains("POST /v2/valve/sensors/me/commands/result"));
        server.setRefusing(false);

        assertTrue("the server still lists it; the saved result is resent instead", client.poll().isEmpty());
        assertEquals(id, server.commandResults().get(0).getString("command_id"));
        assertEquals("acknowledged", server.commandResults().get(0).getString("status"));
        assertTrue(client.poll().isEmpty());
        assertEquals(1, server.commandResults().size());
    }

    /** ValveHttp: a 401 refreshes the token once and retries with the new one; a token Valve never issued stays refused. */
    @Test public void expiredTokenIsRefreshedAndRetried() throws Exception {
        String before = store.load().deviceJwt();
        server.queueCommand("CHECK_DEVICE", null);
        server.expireTokens();
        assertEquals("CHECK_DEVICE", new CommandClient(context).poll().get(0).action());
        assertNotEquals(before, store.load().deviceJwt());

        store.updateJwt("not.issued.token");
        try {
            new CommandClient(context).poll();
            fail();
        } catch (IllegalStateException refused) {
            assertEquals("command poll HTTP 401", refused.getMessage());
        }
    }
}
