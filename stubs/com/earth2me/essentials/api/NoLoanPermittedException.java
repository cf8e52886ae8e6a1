// Stand-in for Essentials' com.earth2me.essentials.api.NoLoanPermittedException.
package com.earth2me.essentials.api;

public class NoLoanPermittedException extends Exception {
}
