/*
 * Runs a player-to-player item market on a Bukkit server and keeps the offers in a local SQLite
 * database. On enable it opens the database, creates its two tables if they are absent, loads an
 * item-alias table from a CSV file and registers itself for join events. On disable it purges old
 * rows and then closes the database. Commands go through onCommand, which resolves an item id,
 * parses the price and quantity, then moves items between inventories and tm_offers, and money
 * through the Economy API. A sale whose seller is offline or unknown to the economy is parked in
 * tm_unpayed_offers and settled in onPlayerJoin.
 */
package me.ObdaTra.TradeMarket;

import com.avaje.ebeaninternal.server.text.csv.CsvUtilReader;
import com.earth2me.essentials.api.Economy;
import com.earth2me.essentials.api.NoLoanPermittedException;
import com.earth2me.essentials.api.UserDoesNotExistException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import lib.PatPeter.SQLibrary.Database;
import lib.PatPeter.SQLibrary.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class TradeMarket extends JavaPlugin implements Listener {
	/**
	 * Uses the server's shared "Minecraft" logger; log writes at info level and errorlog at severe
	 * level.
	 */
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Set in onEnable before sqlConnection runs, so a failed connection can disable this instance
	 * through it.
	 */
	public static TradeMarket plugin;
	private Database sql;

	/**
	 * Maps the first CSV column (an alias) to the second (an id kept as text); getItemId looks it
	 * up with the lowercased name and parses the value.
	 */
	private Map<String, String> itemname_arr = new HashMap<String, String>();

	private static String c_adminname = "Admin";
	/**
	 * Appended to the data folder's absolute path, so the ".." climbs to that folder's parent and
	 * reads items.csv from an Essentials folder beside it.
	 */
	private static String c_items_csv_filepath = "/../Essentials/items.csv";
	/**
	 * Rows per listing page; page p skips 8*(p-1) rows, so page 3 starts at row 16.
	 */
	private static int c_pagelength = 8;
	/**
	 * Age in days past which cleanup_db deletes both open offers and unpaid deals.
	 */
	private static int c_remove_after_days = 15;

	/**
	 * Cleanup runs before close because it needs the open connection.
	 */
	public void onDisable() {
		this.cleanup_db();
		log(getDescription().getName() + " has been disabled.");
		sql.close();
	}

	public void onEnable() {
		PluginDescriptionFile pd = getDescription();
		plugin = this;
		// The connection must be open before sqlTableCheck queries it.
		sqlConnection();
		sqlTableCheck();
		init_items_array();
		getServer().getPluginManager().registerEvents(this, this);
		log(pd.getName() + " version:" + pd.getVersion() + " has been enabled.");
	}

	/**
	 * Routes by label: tmhelp prints usage, tmlist lists offers, and any other label must carry
	 * exactly three arguments (item, unit price, quantity) before it is matched against tmbuy,
	 * tmsell or tmundo. A three-argument label that matches none of these still returns true.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandlabel, String[] args) {
		ResultSet rs;
		String retlist = "";
		String playername;
		Player player=null;
			
		/* GATHERING START PARAMETERS */
		if (!(sender instanceof Player)) {
			// Console commands act under this name. A tmsell from the console removes no items,
			// and a tmbuy skips the unpaid-deal record when the seller has this name.
			playername = c_adminname;
		} else {
			player = (Player) sender;
			playername = player.getName();
		}

		// HELP
		if (commandlabel.equalsIgnoreCase("tmhelp")) {
			msg(sender,"TradeMarket is a virtual place where players can buy and sell items like in a market");
			msg(sender,
					"commands:\n  tmlist: \n    description: Shows the offers on Market. item parameter can be item name, item id, 'all' for listing all offers, and 'my' for listing player's offers\n    usage: /tmlist [item] [page]\n  tmbuy:\n    description: buy n items.  sum price = n * unitprice\n    usage: /tmbuy item unitprice n\n  tmsell:\n    description: offer n items for selling. It sends items to the market. You will get the money if someone buys the offer\n    usage: /tmsell item unitprice n\n  tmundo:\n    description: removes an offer from your list (get back the items)\n    usage: /tmundo item unitprice n\n");
			return true;
		}

		if (commandlabel.equalsIgnoreCase("tmlist")) {
			String listtype = "item";
			int itemid = -1;
			String itemname = "";
			if (args.length > 2) {
				msg(sender, ChatColor.RED + "Wrong number of arguments!");
				return false;
			} else if (args.length == 0) {
				// With no arguments the caller's own offers are listed, on page 1.
				listtype = "my";
			} else if (args[0].equalsIgnoreCase("all")) {
				listtype = "all";
			} else if (args[0].equalsIgnoreCase("my")) {
				listtype = "my";
			} else {
				listtype = "item";
				// A numeric argument is taken as an id; otherwise the alias lookup runs. Either
				// way the name is then re-derived from the id, so an unknown name (id -1) ends
				// with a null name and an error.
				try {
					itemid = Integer.parseInt(args[0]);
				} catch (Exception e) {
					itemname = args[0];
					itemid = getItemId(args[0]);
				}
				itemname = getItemName(itemid);
				if (itemname == null) {
					msg(sender, ChatColor.RED + "Item not exists: " + args[0]);
					return false;
				}
			}

			int page;
			// The page defaults to 1 when only the item argument is given.
			if (args.length < 2) {
				page = 1;
			} else {
				try {
					page = Integer.parseInt(args[1]);
				} catch (Exception e) {
					msg(sender,
							ChatColor.RED + "Page is not an integer: " + args[1]);
					return false;
				}
			}

			// The count uses the same where clause as the page query below and feeds the
			// total-page figure.
			int cnt = 0;
			// getting the number of results
			rs = sqltryres("select count(*) cnt from tm_offers "
					+ (listtype.equals("item") ? " where itemid=" + itemid : "")
					+ (listtype.equals("my") ? " where playername='"
							+ playername + "'" : ""));
			try {
				if (rs.next())
					cnt = rs.getInt("cnt");
			} catch (SQLException ex) {
				printSQLException(ex);
			}

			// getting page
			rs = sqltryres("select * from tm_offers "
					+ (listtype.equals("item") ? " where itemid=" + itemid : "")
					+ (listtype.equals("my") ? " where playername='"
							+ playername + "'" : "")
					+ " order by price, quantity, offertime" + " LIMIT "
					+ c_pagelength * (page - 1) + ", " + c_pagelength);
			try {
				// The item-name column is dropped when one item is listed, because the heading
				// already names it.
				retlist = "  price     quantity  sum price  "
						+ (listtype.equals("item") ? "" : "item name      ")
						+ "  player name\n";
				while (rs.next()) {
					float price = rs.getFloat("price");
					int quantity = rs.getInt("quantity");
					playername = rs.getString("playername");
					itemid = rs.getInt("itemid");
					itemname = getItemName(itemid);

					// Whole prices print as an integer 7 wide plus 3 spaces, and fractional prices
					// with two decimals 10 wide, so both fill 10 columns: 5 becomes "      5   "
					// and 2.5 becomes "      2.50".
					if (price == (int) price) {
						retlist += String.format("%7d   ", (int) price) + "  ";
					} else {
						retlist += String.format("%10s", String.format("%.2f", price)) + "  ";
					}
					// The sum is rounded to a whole number: 2.5 * 3 = 7.5 prints as 8.
					retlist += String.format("%8s", quantity) + "  "
							+ String.format("%9s", Math.round(price * quantity))
							+ "  " + (listtype.equals("item") ? "" : String.format("%-15s", itemname) + "  ")
							+ String.format("%-11s", playername);
					retlist += "\n";

				}
				// Total pages are (cnt-1)/8+1, so 17 offers give 16/8+1 = 3 pages and 16 offers
				// give 2.
				if (cnt > 0) {
					if (listtype.equals("all"))
						msg(sender,
								"All offers on market [page " + page + "/"
										+ ((cnt - 1) / c_pagelength + 1)
										+ "]:\n" + retlist);
					else if (listtype.equals("my"))
						msg(sender,
								"Your offers on market [page " + page + "/"
										+ ((cnt - 1) / c_pagelength + 1)
										+ "]:\n" + retlist);
					else
						msg(sender,
								itemname
								+ " Offers on market [page "
								+ page
								+ "/"
								+ ((cnt - 1)
										/ c_pagelength + 1)
										+ "]:\n" + retlist);
					return true;
				} else {
					if (listtype.equals("all"))
						msg(sender, "There is not any offers on the market.");
					else if (listtype.equals("my"))
						msg(sender,
								"You dont have any offers on the market.");
					else
						msg(sender,
								"There is not any offers on the market for "
										+ itemname + ".");
					return true;
				}
			} catch (SQLException ex) {
				printSQLException(ex);
			}
		} else {
			// The buy, sell and undo commands share this parsing of item, unit price and quantity.
			if (args.length != 3) {
				return false;
			}
			float price;
			int itemid;
			String itemname;
			try {
				itemid = Integer.parseInt(args[0]);
			} catch (Exception e) {
				itemname = args[0];
				itemid = getItemId(args[0]);
			}

			itemname = getItemName(itemid);
			if (itemname == null) {
				msg(sender, ChatColor.RED + "Item not exists: " + args[0]);
				return false;
			}

			try {
				price = Float.parseFloat(args[1]);
			} catch (Exception e) {
				msg(sender, ChatColor.RED + "Invalid price: " + args[1]);
				return false;
			}
			// Zero is accepted as a price; negative, NaN and infinite values are rejected.
			if (price < 0 || Float.isNaN(price) || Float.isInfinite(price)) {
				msg(sender, ChatColor.RED + "Invalid price: " + args[1]);
				return false;
			}

			int quantity;
			try {
				quantity = Integer.parseInt(args[2]);
			} catch (Exception e) {
				msg(sender, ChatColor.RED + "Invalid quantity: " + args[2]);
				return false;
			}
			if (quantity <= 0) {
				msg(sender, ChatColor.RED + "Invalid quantity: " + args[2]);
				return false;
			}

			if (commandlabel.equalsIgnoreCase("tmbuy")) {
				if (player == null ) {
					msg(sender,
							ChatColor.RED + "Only ingame players can buy items from market.");
					return true;
				}
				try {
					// The balance is checked against the buyer's bid times the quantity. The
					// actual charge below uses the matched offer's price, which is never above the
					// bid. Any exception here is reported as a missing player.
					if(!Economy.hasEnough(player.getName(), price * quantity)) {
						msg(player,
								ChatColor.RED + "You don't have enough money! You need $" + price * quantity + " to buy " + quantity + " " + itemname + " for $" + price);					
						return true;
					}
					
				} catch (Exception e) {
					msg(player, ChatColor.RED + "Player not exists: "
							+ player.getName());
					return true;
				}

				// Picks the matching offer with the lowest id, not the cheapest one. The offer
				// must be for the same item and the exact quantity, at or below the bid, and from
				// another player. With a bid of 10 for 5, an offer of 9 (id 2) wins over an offer
				// of 8 (id 4).
				rs = sqltryres("select * from tm_offers where id = (select min(id) from tm_offers where itemid="
						+ itemid
						+ " and price <= "
						+ price
						+ " and quantity="
						+ quantity
						+ " and playername <> '"
						+ player.getName() + "'" + ")");
				try {
					if (rs.next()) {
						int id = rs.getInt("id");
						// The buyer pays the seller's asking price: a bid of 10 against an ask of
						// 8 for 5 items charges 40.
						price = rs.getFloat("price");
						String offeredPlayerName = rs.getString("playername");
						Player targetPlayer = getServer().getPlayer(offeredPlayerName);

						// buyer player
						try {
							// addItem returns the stacks that did not fit, and these are dropped
							// at the buyer's feet.
							for (ItemStack left : player.getInventory().addItem(
									new ItemStack(itemid, quantity)).values())
								player.getWorld().dropItem(player.getLocation(), left);
							player.updateInventory();
						} catch (Exception e) {
							msg(player,
									ChatColor.RED
									+ "Error while adding items to inventory!"
									+ e.toString());
							log(ChatColor.RED
									+ "Error while adding items to inventory!"
									+ e.toString());
							return true;
						}
						try {
							// The charge comes after the items are handed over, so a refused loan
							// takes the items back out. An unknown buyer account clears
							// targetPlayer, so the seller is not paid directly.
							Economy.add(player.getName(), -(price * quantity));
						} catch (UserDoesNotExistException e) {
							targetPlayer = null;
						} catch (NoLoanPermittedException e) {
							player.getInventory().removeItem(new ItemStack(itemid, quantity));
							msg(player, ChatColor.RED
									+ "No loan permitted!");
							return true;
						}

						// offered player
						if (targetPlayer != null) {
							try {
								Economy.add(offeredPlayerName,
										price * quantity);
							} catch (UserDoesNotExistException e) {
								targetPlayer = null;
							} catch (NoLoanPermittedException e) {
								msg(targetPlayer, ChatColor.RED
										+ "No loan permitted!");
							}
						}
						if (targetPlayer != null) {
							msg(targetPlayer, ChatColor.GREEN
									+ "You're offer have bought: " + quantity
									+ " " + itemname + " for $" + price
									+ ". Total price: $" + quantity * price);
						} else if (!offeredPlayerName.equalsIgnoreCase(c_adminname)) {
							// Copies the offer row into the unpaid table before the delete below
							// removes it; the INSERT ... SELECT needs the row to still exist.
							sqltry("INSERT INTO tm_unpayed_offers (price, quantity, itemid, playername, offertime) "
									+ " select price, quantity, itemid, playername, offertime from tm_offers where id = "
									+ id);
							log("unpayed deal saved: " + offeredPlayerName
									+ " " + quantity + " " + itemname + " for $"
									+ price + ". Total price: $"
									+ quantity * price);
						}

						// Saves player data so the inventory change is stored on disk.
						Bukkit.savePlayers();

						// delete the original offer

						sqltry("delete from tm_offers where id = " + id);
						msg(sender, ChatColor.GREEN
								+ "Offer bought: " + quantity + " " + itemname
								+ " for $" + price + ". Total price: $"
								+ quantity * price + " was payed.");
						return true;
					} else {
						// Here price is still the buyer's bid, because no offer matched to replace
						// it.
						msg(sender,
								ChatColor.RED
								+ "There is no offer like that: "
								+ quantity + " " + itemname + " for $"
								+ price + ". Total price: $" + quantity
								* price);
						return true;
					}
				} catch (SQLException ex) {
					printSQLException(ex);
					return true;
				}
			} else if (commandlabel.equalsIgnoreCase("tmsell")) {
				// ITEM REMOVING FROM INVENTORY
				if( player != null ) {
					try {
						ItemStack items = new ItemStack(itemid, quantity);
						// contains checks the total count across all stacks of that id, so 40
						// items split over two stacks pass a request for 64 only if they reach
						// that total.
						if (!player.getInventory().contains(itemid, quantity)) {
							msg(player,ChatColor.RED + "You don't have " + quantity + " " + itemname + " in your inventory!");
							return true;
						}
						player.getInventory().removeItem(items);
						player.updateInventory();
						Bukkit.savePlayers();
					} catch (Exception e) {
						msg(player, ChatColor.RED
								+ "Error while removing items from inventory!"
								+ e.toString());
						log(ChatColor.RED
								+ "Error while removing items from inventory!"
								+ e.toString());
						return true;
					}
				}	
				// OFFER SENDING
				sqltry("INSERT INTO tm_offers (price, quantity, itemid, playername) values  ("
						+ price
						+ ", "
						+ quantity
						+ ", "
						+ itemid
						+ ", '"
						+ playername
						+ "' );"
						);
				msg(sender, "" + ChatColor.GREEN + quantity
						+ " " + itemname + " was sent to the market");
			} else if (commandlabel.equalsIgnoreCase("tmundo")) {
				// Deletes only the caller's oldest offer with exactly this item, price and
				// quantity.
				sqltry("delete from tm_offers where id = ( "
						+ "select min(id)  from tm_offers where itemid="
						+ itemid + " and price=" + price + " and quantity="
						+ quantity + " and playername= '" + playername
						+ "'" + ")");
				// A count of zero means nothing was deleted, so no items are returned.
				if (sql.getLastUpdateCount() == 0) {
					msg(sender,
							ChatColor.RED + "There is no offer like that: "
									+ quantity + " " + itemname + " for $"
									+ price + ". Total price: $" + quantity
									* price);
					return true;
				}
				
				// A console undo deletes the row without returning items to anyone.
				if( player != null ) {
					try {
						// give the items back to the player's inventory
						for (ItemStack left : player.getInventory().addItem(
								new ItemStack(itemid, quantity)).values())
							player.getWorld().dropItem(player.getLocation(), left);
						player.updateInventory();
					} catch (Exception e) {
						msg(player, ChatColor.RED
								+ "Error while adding items to inventory!"
								+ e.toString());
						log(ChatColor.RED
								+ "Error while adding items to inventory!"
								+ e.toString());
						return true;
					}
				}	
				Bukkit.savePlayers();
				msg(sender, "" + ChatColor.GREEN + quantity
						+ " " + itemname + " was sent to your inverntory.");
			}
		}
		return true;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// Pays out every deal parked for this player, in buy order, then deletes them all. An
		// economy error returns before the delete and leaves the rows in place.
		Player player = event.getPlayer();
		String playername = player.getName();
		player.sendMessage("Hi " + playername + ", welcome on TradeMarket!");
		ResultSet rs = sqltryres("select * from tm_unpayed_offers where playername = '" + playername + "'" + " order by buytime");
		try {
			while( rs.next()) {
				float price = rs.getFloat("price");
				int quantity = rs.getInt("quantity");
				int itemid = rs.getInt("itemid");
				String itemname = Material.getMaterial(itemid).name();
				try {
					Economy.add(playername, price * quantity);
				} catch (UserDoesNotExistException e) {
					msg(player, ChatColor.RED + "Player not exists: " + player.getName());
					return;
				} catch (NoLoanPermittedException e) {
					msg(player, ChatColor.RED + "No loan permitted!");
					return;
				}
				msg(player, ChatColor.GREEN + "You're offer have bought: " + quantity + " " + itemname + " for $" + price + ". Total price: $" + quantity * price);
			}
			// paid deals are removed so they are not paid again on the next join
			sqltry("delete from tm_unpayed_offers where playername = '" + playername + "'");
		} catch (SQLException ex) {
			printSQLException(ex);
		}
		Bukkit.savePlayers();
	}

	/**
	 * Compares stored timestamps with SQLite's datetime('now', '-15 days') and logs how many rows
	 * each delete removed, read from getLastUpdateCount.
	 */
	private void cleanup_db() {
		int cnt;
		sqltry("delete from tm_offers where offertime < datetime('now', '-"
				+ c_remove_after_days + " days')");
		cnt = sql.getLastUpdateCount();
		if (cnt > 0) {
			log(getDescription().getName() + " has cleaned up " + cnt + " offers.");
		}
		sqltry("delete  from tm_unpayed_offers where buytime < datetime('now', '-"
				+ c_remove_after_days + " days')");
		cnt = sql.getLastUpdateCount();
		if (cnt > 0) {
			log(getDescription().getName() + " has cleaned up " + cnt + " unpayed deals.");
		}
	}

	/**
	 * Tries Bukkit's material matching first, then the CSV alias map. A missing alias gives
	 * parseInt a null and, like any other failure, yields -1.
	 */
	public int getItemId(String itemname) {
		Material tmpmat = Material.matchMaterial(itemname);
		if (tmpmat == null) {
			try {
				return Integer.parseInt(itemname_arr.get(itemname.toLowerCase()));
			} catch (Exception e) {
				return -1;
			}
		} else
			return tmpmat.getId();

	}

	/**
	 * Returns the Material enum name, for example DIAMOND, or null for an id with no Material.
	 */
	public String getItemName(int itemid) {
		Material tmpmat = Material.getMaterial(itemid);
		if (tmpmat == null) {

			return null;
		} else
			return tmpmat.toString();
	}

	/**
	 * Opens TradeMarket.sqlite in the plugin's data folder; on failure it logs the error and
	 * disables the plugin.
	 */
	public void sqlConnection() {
		try {
			sql = new SQLite(logger, "TradeMarket",
					getDataFolder().getAbsolutePath(), "TradeMarket", ".sqlite");
			sql.open();
		} catch (Exception e) {
			errorlog(e.getMessage());
			getPluginLoader().disablePlugin(plugin);
		}
	}

	/**
	 * offertime defaults to the insert time. The unpaid table copies offertime over and stamps its
	 * own buytime, which cleanup_db and onPlayerJoin use.
	 */
	private void sqlTableCheck() {
		if (!sql.checkTable("tm_offers")) {
			sqltry("CREATE TABLE tm_offers (id INTEGER PRIMARY KEY, price number, quantity int, itemid int, playername VARCHAR(64), offertime datetime default(datetime('now')));");
			log("tm_offers table has been created");
		}
		if (!sql.checkTable("tm_unpayed_offers")) {
			sqltry("CREATE TABLE tm_unpayed_offers (id INTEGER PRIMARY KEY, price number, quantity int, itemid int, playername VARCHAR(64), offertime datetime,buytime datetime default(datetime('now')))");
			log("tm_unpayed_offers table has been created");
		}
	}

	/**
	 * Skips the first four CSV records and ignores rows with fewer than two columns. A missing
	 * file only logs the error and leaves the alias map empty.
	 */
	private void init_items_array() {
		try (FileReader file = new FileReader(getDataFolder()
				.getAbsolutePath() + c_items_csv_filepath)) {
			CsvUtilReader reader = new CsvUtilReader(file);
			String[] nextLine;
			int rn = 0;
			while ((nextLine = reader.readNext()) != null) {
				rn++;
				if (rn > 4)
					try {
						itemname_arr.put(nextLine[0], nextLine[1]);
					} catch (ArrayIndexOutOfBoundsException e) {
					}
			}
		} catch (FileNotFoundException e) {
			errorlog("File not found: " + e.getMessage());
		} catch (IOException e) {
			errorlog("File read error: " + e.getMessage());
		}
	}

	/**
	 * Errors are logged with the query text and not rethrown, so callers go on as if the statement
	 * had run.
	 */
	public void sqltry(String qry) {
		try {
			sql.query(qry);
		} catch (SQLException ex) {
			errorlog("error in sql query: " + qry);
			printSQLException(ex);
		}
	}

	/**
	 * Returns null when the query fails, after logging it.
	 */
	public ResultSet sqltryres(String qry) {
		try {
			return sql.query(qry);
		} catch (SQLException ex) {
			errorlog("error in sql query: " + qry);
			printSQLException(ex);
		}
		return null;
	}

	/**
	 * Walks every SQLException chained to ex through its Iterable. For each one it logs the
	 * message and then the cause chain of the outer ex.
	 */
	public void printSQLException(SQLException ex) {
		for (Throwable e : ex) {
			if (e instanceof SQLException) {
				errorlog("Message: " + e.getMessage());

				Throwable t = ex.getCause();
				while (t != null) {
					errorlog("Cause: " + t);
					t = t.getCause();
				}
			}
		}
	}

	public void msg(CommandSender sender, String str) {
		sender.sendMessage(str);
	}

	public void log(String str) {
		logger.info(str);
	}

	public void errorlog(String str) {
		logger.severe(str);
	}

}
