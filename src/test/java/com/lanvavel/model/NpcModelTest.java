/*
 * Checks NpcModel through its public calls only. Each test parses a JSON string into a fresh
 * model, then drives generateNextAction or prepareRandomAction and inspects getAction. The tests
 * cover picking actions by sensor type, the random wait range, sleeping, a truncated file and a
 * type that has no sensor.
 */
package com.lanvavel.model;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NpcModelTest {

	/**
	 * Encodes the JSON as UTF-8 bytes and parses them into a new model, so each test starts from
	 * its own state.
	 */
	private static NpcModel npc(String json) {
		NpcModel npc = new NpcModel();
		npc.parseJsonObject(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		return npc;
	}

	/**
	 * Holds a GLOBAL sensor with two actions and a WAKEUP sensor with one action. The WAKEUP
	 * action's extra "unknown" key must not stop it from being parsed.
	 */
	private static final String TWO_GLOBAL_ONE_WAKEUP = "{\"sensors\":[{\"type\":\"GLOBAL\",\"actions\":["
			+ "{\"text\":\"a\",\"sound\":\"s1\",\"picture\":\"p1\"},{\"text\":\"b\",\"sound\":\"s2\",\"picture\":\"p2\"}]},"
			+ "{\"type\":\"WAKEUP\",\"actions\":[{\"text\":\"up\",\"unknown\":1}]}]}";

	@Test
	public void nextActionNeverRepeatsTheCurrentOneUnlessItIsAlone() {
		NpcModel npc = npc(TWO_GLOBAL_ONE_WAKEUP);
		// Sets a current action first, so each of the 20 rounds compares two GLOBAL actions.
		npc.generateNextAction("GLOBAL");
		for (int i = 0; i < 20; i++) {
			Action previous = npc.getAction();
			npc.generateNextAction("GLOBAL");
			assertNotSame(previous, npc.getAction());
		}

		// The lower-case type is expected to reach the WAKEUP sensor, as the text check below
		// requires.
		npc.generateNextAction("wakeup");
		Action alone = npc.getAction();
		npc.generateNextAction("WAKEUP");
		assertSame(alone, npc.getAction());
		assertEquals("up", alone.getMyText());
	}

	@Test
	public void randomActionWaitsTenToFortyFourMinutesAndNoneWhileSleeping() {
		NpcModel npc = npc(TWO_GLOBAL_ONE_WAKEUP);
		for (int i = 0; i < 50; i++) {
			// Both ends are inclusive: any value from 10 to 44 passes.
			int minutes = npc.prepareRandomAction();
			assertTrue(minutes >= 10 && minutes <= 44);
			assertTrue(npc.getSensorByType("GLOBAL").getActionsList().contains(npc.getAction()));
		}

		Action current = npc.getAction();
		// While sleeping, the call must return 0 and leave the current action unchanged.
		npc.setSleeping(true);
		assertEquals(0, npc.prepareRandomAction());
		assertSame(current, npc.getAction());
	}

	@Test
	public void aBrokenFileKeepsThePreviousSensors() {
		NpcModel npc = npc(TWO_GLOBAL_ONE_WAKEUP);

		// The JSON is cut off partway through, so parsing fails. The sensors from the first parse
		// must still be there.
		npc.parseJsonObject(new ByteArrayInputStream("{\"sensors\":[{\"type\":".getBytes(StandardCharsets.UTF_8)));

		assertEquals(2, npc.getSensorByType("GLOBAL").countAction());
	}

	@Test
	public void aTypeWithNoSensorGivesNoAction() {
		NpcModel npc = npc(TWO_GLOBAL_ONE_WAKEUP);
		npc.generateNextAction("GLOBAL");
		// Even with an action already set, an unknown type must clear it to null.
		npc.generateNextAction("LIPS");
		assertNull(npc.getAction());

		// With no "sensors" key at all, there is nothing to pick from.
		NpcModel noSensors = npc("{}");
		noSensors.generateNextAction("GLOBAL");
		assertNull(noSensors.getAction());
	}
}
