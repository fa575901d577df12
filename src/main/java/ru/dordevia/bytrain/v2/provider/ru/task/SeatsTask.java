/*
 * Expands a comma-separated seat description into a sorted list of single seat labels, with no
 * network request: getResponse returns null. A part containing "-" is a range, and every number
 * from start to end is added. Any other part is normalised through the cabin patterns and added as
 * one item. Any exception is replaced by the generic seats error message.
 */
package ru.dordevia.bytrain.v2.provider.ru.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.nodes.Document;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.task.AbstractServiceTask;

public class SeatsTask extends AbstractServiceTask<List<String>> {

	private String seats;

	public SeatsTask(String seats) {
		this.seats = seats;
	}

	@Override
	protected Document getResponse() throws Exception {
		return null;
	}

	@Override
	protected List<String> processResponse(Document response) throws Exception {

		List<String> seatsList = new ArrayList<String>();
		// Example: "1-3,5" splits into "1-3" and "5", which gives "1", "2", "3" and "5".
		String[] seatsArr = seats.split(",");
		for (int i = 0; i < seatsArr.length; i++) {
			String seat = seatsArr[i];

			if (seat.contains("-")) {
				String[] seatsInterval = seat.split("-");
				// Both range ends go through getSeatNumber and then Integer.valueOf, so each end
				// must come out as plain digits. The numbers inside the range are added without a
				// prefix.
				for (int j = Integer.valueOf(getSeatNumber(seatsInterval[0])); j <= Integer
						.valueOf(getSeatNumber(seatsInterval[1])); j++) {
					seatsList.add(j + "");
				}
			} else {
				seatsList.add(getSeatNumber(seat));
			}
		}

		// Items are ordered by the int from getNumber. An item with no PATTERN_NUMBER match counts
		// as -1 and sorts first.
		Collections.sort(seatsList, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return getNumber(lhs) - getNumber(rhs);
			}
		});

		return seatsList;
	}

	private String getSeatNumber(String seat) {
		Matcher matcher = PATTERN_CABIN_NUMBER.matcher(seat);
		// On a PATTERN_CABIN_NUMBER match, the seat becomes that match's number followed by the
		// lower-cased PATTERN_CABIN_PREFIX match, or the number alone when no prefix is found.
		// With no match the input is returned unchanged.
		if (matcher.find()) {
			String cabinNumber = matcher.group();
			matcher = PATTERN_CABIN_PREFIX.matcher(cabinNumber);

			String prefix = "";
			if (matcher.find()) {
				prefix = matcher.group();
			}
			seat = getNumber(cabinNumber) + prefix.toLowerCase();

		}

		return seat;
	}

	/**
	 * Returns the first PATTERN_NUMBER match parsed as an int, or -1 when there is no match.
	 */
	private int getNumber(String seat) {
		Matcher matcher = PATTERN_NUMBER.matcher(seat);
		if (matcher.find()) {
			return Integer.valueOf(matcher.group());
		}
		return -1;
	}

	@Override
	protected void handleException(Exception e) {
		super.handleException(new Exception(
				getString(R.string.error_seats)));
	}
}
