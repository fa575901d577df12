/*
 * Holds one process-wide set of feature flags and a passenger count. getInstance returns null
 * until init runs, and each call to init replaces the previous instance.
 */
package ru.dordevia.bytrain.v2.utils;

public class Options {

	/**
	 * Each flag sits in its own bit (0, 4, 8 or 12), so flags can be OR-ed together without
	 * overlapping.
	 */
	public static final int HAS_EXTENDED_SEATS_PARAMS = 0x0001;
	public static final int HAS_EXTENDED_PASSENGERS_FORM_PARAMS = 0x0010;
	public static final int HAS_SEVERAL_PAYMENT_SYSTEMS = 0x0100;
	public static final int IS_SEARCH_IN_TWO_QUERY = 0x1000;

	private static Options instance;

	private int options = 0; 

	private int minCountPassengersToBottomSeats = 0;
	
	public static Options getInstance() {
		return instance;
	}

	public static void init(int minCountPassengersToBottomSeats, int ... options) {
		instance = new Options(minCountPassengersToBottomSeats, options);
	}
	
	/**
	 * A null or empty flag list leaves options at 0, and a repeated flag changes nothing. For
	 * example, passing 0x0001 and 0x1000 gives options 0x1001.
	 */
	private Options(int minCountPassengersToBottomSeats, int ... options) {
		this.minCountPassengersToBottomSeats = minCountPassengersToBottomSeats;
		if (options != null) {
			for (int o : options) {
				this.options |= o;
			}
		}
	}

	public boolean hasExtendedSeatsParams() {
		return hasOption(HAS_EXTENDED_SEATS_PARAMS);
	}

	public boolean hasExtendedPassengersFormParams() {
		return hasOption(HAS_EXTENDED_PASSENGERS_FORM_PARAMS);
	}

	public boolean hasSeveralPaymentSystems() {
		return hasOption(HAS_SEVERAL_PAYMENT_SYSTEMS);
	}

	public boolean isSearchInTwoQuery() {
		return hasOption(IS_SEARCH_IN_TWO_QUERY); 
	}

	public int getMinCountPassengersToBottomSeats() {
		return minCountPassengersToBottomSeats;
	}

	/**
	 * True only when every bit of option is set. With options 0x1001, the flag 0x0001 passes and
	 * 0x0010 fails.
	 */
	private boolean hasOption(int option) {
		return (options & option) == option;
	}
	
}
