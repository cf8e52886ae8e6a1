// Stand-in for Essentials' economy com.earth2me.essentials.api.Economy: accounts kept in memory.
package com.earth2me.essentials.api;

import java.util.HashMap;
import java.util.Map;

public class Economy {
	/**
	 * Balances live in memory only and are shared across tests; Essentials stores them in its user
	 * files.
	 */
	private static final Map<String, Double> accounts = new HashMap<String, Double>();

	public static void createAccount(String name) {
		accounts.putIfAbsent(name, 0.0);
	}

	public static double getMoney(String name) throws UserDoesNotExistException {
		Double money = accounts.get(name);
		if (money == null)
			throw new UserDoesNotExistException(name);
		return money;
	}

	public static boolean hasEnough(String name, double amount) throws UserDoesNotExistException {
		return getMoney(name) >= amount;
	}

	public static void add(String name, double amount) throws UserDoesNotExistException, NoLoanPermittedException {
		double money = getMoney(name) + amount;
		if (money < 0)
			throw new NoLoanPermittedException();
		accounts.put(name, money);
	}
}
