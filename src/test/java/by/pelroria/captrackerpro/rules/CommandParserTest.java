package by.pelroria.captrackerpro.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.braranex.wiatrack.command.CommandParseException;
import de.braranex.wiatrack.command.CommandParser;
import de.braranex.wiatrack.command.GetConfigCommand;
import de.braranex.wiatrack.command.KeyValuePair;
import de.braranex.wiatrack.command.SetConfigCommand;
import de.braranex.wiatrack.command.WiatrackCommand;

import org.junit.Test;

import java.util.Vector;

public class CommandParserTest {

	private final CommandParser parser = new CommandParser("CAPTRACKER");

	@Test
	public void setConfigKeepsTheCaseOfKeysAndValues() throws Exception {
		SetConfigCommand cmd = (SetConfigCommand) parser.parse(" captracker set config Server='Tracker.Example' ", "+15550100001");
		Vector<KeyValuePair> pairs = cmd.getKeyValuePairs();
		assertEquals(1, pairs.size());
		assertEquals("Server", pairs.get(0).getKey());
		assertEquals("Tracker.Example", pairs.get(0).getValue());

		// a quoted value keeps its comma, and the next pair follows it
		pairs = ((SetConfigCommand) parser.parse("CAPTRACKER SET CONFIG Password='a,b', MaxSpeed=90", null)).getKeyValuePairs();
		assertEquals(2, pairs.size());
		assertEquals("a,b", pairs.get(0).getValue());
		assertEquals("90", pairs.get(1).getValue());
	}

	@Test(expected = CommandParseException.class)
	public void setConfigWithoutPairsIsRejected() throws Exception {
		parser.parse("CAPTRACKER SET CONFIG nothing here", "+15550100001");
	}

	@Test
	public void otherTextIsNoCommand() throws Exception {
		assertNull(parser.parse("Hello CAPTRACKER", "+15550100001"));
		assertNull(parser.parse("CAPTRACKER DANCE", "+15550100001"));
		assertNull(parser.parse(null, "+15550100001"));
	}

	@Test
	public void smsCommandsAreAnsweredBySmsAndServerCommandsThroughTheServer() throws Exception {
		GetConfigCommand config = (GetConfigCommand) parser.parse("CAPTRACKER GET CONFIG SendEvery, Port", "+15550100001");
		assertEquals(2, config.getKeyValuePairs().size());
		assertEquals("Port", config.getKeyValuePairs().get(1).getKey());
		assertEquals(WiatrackCommand.CHANNEL_SMS, config.getCommunicationChannel());
		assertEquals("+15550100001", config.getReplyTo());

		WiatrackCommand location = parser.parse("CAPTRACKER GET LOCATION TO +15550100002", "+15550100001");
		assertEquals(WiatrackCommand.CMD_GET_LOCATION, location.getCommand());
		assertEquals("+15550100002", location.getReplyTo());

		WiatrackCommand fromServer = parser.parse("CAPTRACKER GET LOCATION", null);
		assertEquals(WiatrackCommand.CHANNEL_INTERNET, fromServer.getCommunicationChannel());
		assertEquals(WiatrackCommand.CMD_STOP_SERVICE, parser.parse("CAPTRACKER stop service", null).getCommand());
	}
}
