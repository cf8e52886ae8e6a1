/*
 * Drives the TradeMarket plugin through typed lines to the stub Server, which is built in a fresh
 * temp folder before each test and stopped after it. Console lines join, give and eco give set up
 * players, items and money, and a line starting with @name runs a command as that player. Checks
 * read kept messages, inventories, dropped items and Economy balances. Economy accounts are static
 * and outlive a test, so each test uses its own player names.
 */
package me.ObdaTra.TradeMarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.earth2me.essentials.api.Economy;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeMarketTest {
	@TempDir
	File dir;
	Server server;

	@BeforeEach
	void start() throws Exception {
		server = new Server(dir);
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/**
	 * A new Server on the same folder, so the SQLite rows outlast a disable and enable.
	 */
	private void restart() throws Exception {
		server.stop();
		start();
	}

	/**
	 * Joining creates the Economy account that a later eco give needs.
	 */
	private Player join(String name, int cobblestone) throws Exception {
		server.line("join " + name);
		server.line("give " + name + " cobblestone " + cobblestone);
		return server.getPlayer(name);
	}

	private static String last(CommandSender sender) {
		return sender.messages.get(sender.messages.size() - 1);
	}

	/**
	 * Only the console messages this one line adds, joined by newlines.
	 */
	private String console(String line) throws Exception {
		int from = server.console.messages.size();
		server.line(line);
		return String.join("\n", server.console.messages.subList(from, server.console.messages.size()));
	}

	@Test
	void enableMakesTablesReadsAliasesAndKeepsOffers() throws Exception {
		assertTrue(new File(dir, "plugins/TradeMarket/TradeMarket.sqlite").exists());
		assertNotNull(TradeMarket.plugin.sqltryres("select * from tm_unpayed_offers"));
		// A console offer needs no items, and it must outlast the restart.
		server.line("tmsell cobble 2 5");
		restart();
		assertTrue(console("tmlist cobble").startsWith("COBBLESTONE Offers on market [page 1/1]"));
	}

	@Test
	void helpNamesTheCommands() throws Exception {
		String help = console("tmhelp");
		for (String command : new String[] { "tmlist", "tmbuy", "tmsell", "tmundo" })
			assertTrue(help.contains(command + ":"), command);
	}

	@Test
	void sellTakesItemsAndListsTheOffer() throws Exception {
		Player ann = join("ann", 10);
		server.line("@ann tmsell cobble 2 4");
		assertEquals("{COBBLESTONE=6}", ann.getInventory().toString());
		server.line("@ann tmsell cobble 2 7");
		// Asking for 7 of the 6 left is refused, and nothing is taken.
		assertTrue(last(ann).contains("You don't have 7 COBBLESTONE"));
		assertEquals("{COBBLESTONE=6}", ann.getInventory().toString());
		server.line("@ann tmlist my");
		// The row shows 4 and 8, which is 2 × 4.
		assertTrue(last(ann).contains("4          8  COBBLESTONE      ann"));
		server.line("tmsell stone 3 1");
		assertTrue(console("tmlist all").contains("STONE            Admin"));
	}

	@Test
	void listFiltersAndPages() throws Exception {
		join("bea", 1);
		server.line("@bea tmsell cobblestone 1 1");
		for (int price = 1; price <= 8; price++)
			server.line("tmsell stone " + price + " 1");
		server.line("@bea tmlist");
		assertTrue(last(server.getPlayer("bea")).startsWith("Your offers on market [page 1/1]"));
		// The name, id 1 and the alias rock all select STONE.
		for (String item : new String[] { "stone", "1", "rock" })
			assertTrue(console("tmlist " + item).startsWith("STONE Offers on market [page 1/1]"), item);
		assertTrue(console("tmlist all").startsWith("All offers on market [page 1/2]"));
		// Nine offers take two pages, and page 2 holds one offer row.
		String[] page = console("tmlist all 2").split("\n");
		assertEquals(3, page.length);
		assertTrue(page[2].trim().startsWith("8 "));
		// A third argument makes onCommand return false, so the usage line is sent.
		assertTrue(console("tmlist stone 1 2").endsWith("/tmlist [item] [page]"));
		assertTrue(console("tmlist nothing").contains("Item not exists: nothing"));
		assertTrue(console("tmlist all two").contains("Page is not an integer: two"));
	}

	@Test
	void buyPaysTheSellerAndGivesTheItems() throws Exception {
		Player cal = join("cal", 5);
		Player dee = join("dee", 0);
		server.line("eco give cal 100");
		server.line("eco give dee 100");
		server.line("@cal tmsell cobble 2 5");
		// cal's own offer does not match cal's request.
		server.line("@cal tmbuy cobble 2 5");
		assertTrue(last(cal).contains("There is no offer like that"));
		join("eli", 0);
		server.line("@eli tmbuy cobble 2 5");
		assertTrue(last(server.getPlayer("eli")).contains("You don't have enough money!"));
		assertTrue(console("tmbuy cobble 2 5").contains("Only ingame players can buy"));
		// A request at 3 takes cal's offer at 2 and pays 2 × 5, which leaves dee with 90 and cal
		// with 110.
		server.line("@dee tmbuy cobble 3 5");
		assertEquals("{COBBLESTONE=5}", dee.getInventory().toString());
		assertEquals(90.0, Economy.getMoney("dee"));
		assertEquals(110.0, Economy.getMoney("cal"));
		assertTrue(last(cal).contains("You're offer have bought: 5 COBBLESTONE"));
		// 2240 stone fills 35 slots and dee's cobblestone fills the 36th, so 59 of the 64 fit and
		// 5 drop.
		server.line("give dee stone 2240");
		server.line("tmsell cobble 1 64");
		server.line("@dee tmbuy cobble 1 64");
		assertEquals("[5 COBBLESTONE]", server.world.dropped.toString());
	}

	@Test
	void offlineSellerIsPaidOnceAtJoin() throws Exception {
		join("fay", 5);
		server.line("@fay tmsell cobble 2 5");
		server.line("quit fay");
		join("gus", 0);
		server.line("eco give gus 10");
		// fay is offline when gus pays, so fay's 10 is held back.
		server.line("@gus tmbuy cobble 2 5");
		assertEquals(0.0, Economy.getMoney("fay"));
		// Read after a second join, the balance is 10, not 20, so the deal is paid once.
		server.line("join fay");
		assertTrue(last(server.getPlayer("fay")).contains("You're offer have bought: 5 COBBLESTONE"));
		server.line("quit fay");
		server.line("join fay");
		assertEquals(10.0, Economy.getMoney("fay"));
	}

	@Test
	void undoGivesTheItemsBackOnce() throws Exception {
		Player hal = join("hal", 5);
		server.line("@hal tmsell cobble 2 5");
		server.line("@hal tmundo cobble 2 5");
		assertEquals("{COBBLESTONE=5}", hal.getInventory().toString());
		server.line("@hal tmlist");
		assertEquals("You dont have any offers on the market.", last(hal));
		server.line("@hal tmundo cobble 2 5");
		assertTrue(last(hal).contains("There is no offer like that"));
		assertEquals("{COBBLESTONE=5}", hal.getInventory().toString());
		server.line("@hal tmsell cobble 2 5");
		// 2304 stone fills all 36 slots, so all 5 returned items drop.
		server.line("give hal stone 2304");
		server.line("@hal tmundo cobble 2 5");
		assertEquals("[5 COBBLESTONE]", server.world.dropped.toString());
	}

	@Test
	void disableRemovesOldOffersAndDeals() throws Exception {
		join("ivy", 4);
		for (int price = 1; price <= 4; price++)
			server.line("@ivy tmsell cobble " + price + " 1");
		server.line("quit ivy");
		join("jon", 0);
		server.line("eco give jon 10");
		server.line("@jon tmbuy cobble 1 1");
		server.line("@jon tmbuy cobble 2 1");
		// With ivy offline, the sales at 1 and 2 stay unpaid. These updates age the unsold price-3
		// offer, the buy time of deal 1 and the offer time of deal 2 by 16 days.
		TradeMarket.plugin.sqltry("update tm_offers set offertime = datetime('now', '-16 days') where price = 3");
		TradeMarket.plugin.sqltry("update tm_unpayed_offers set buytime = datetime('now', '-16 days') where price = 1");
		TradeMarket.plugin.sqltry("update tm_unpayed_offers set offertime = datetime('now', '-16 days') where price = 2");
		restart();
		String[] offers = console("tmlist all").split("\n");
		// Of the unsold offers at 3 and 4, only the one at 4 is left.
		assertEquals(3, offers.length);
		assertTrue(offers[2].trim().startsWith("4 "));
		server.line("join ivy");
		// ivy gets 2, not 3: the deal with an old buy time is gone, while the one with only an old
		// offer time is still paid.
		assertEquals(2.0, Economy.getMoney("ivy"));
	}

	@Test
	void invalidPriceAndQuantityAreRefused() throws Exception {
		assertTrue(console("tmsell stone x 1").contains("Invalid price: x"));
		assertTrue(console("tmsell stone -1 1").contains("Invalid price: -1"));
		assertTrue(console("tmsell stone 1 x").contains("Invalid quantity: x"));
		assertTrue(console("tmsell stone 1 0").contains("Invalid quantity: 0"));
		assertEquals("There is not any offers on the market.", console("tmlist all"));
	}
}
