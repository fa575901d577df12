/*
 * The stand-in railways' own small timetable: a few real Belarusian and Russian stations, trains that run
 * every day, their wagons, prices and free seats. Free seats are kept per train, day and wagon.
 */
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class Timetable {

	public static final String[] CABIN_TYPES = { "Общий", "Сидячий", "Плацкартный", "Купейный", "Мягкий", "СВ" };
	public static final int COMMON = 0, SITTING = 1, PLATZ = 2, KUPE = 3, SOFT = 4, SV = 5;
	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	public static final class Station {
		public final String name;
		public final String code;

		Station(String name, String code) {
			this.name = name;
			this.code = code;
		}
	}

	public static final class Stop {
		public final Station station;
		/** minutes from midnight of the day the train leaves its first station; -1 where there is none */
		public final int arr, dep, km;

		Stop(Station station, int arr, int dep, int km) {
			this.station = station;
			this.arr = arr;
			this.dep = dep;
			this.km = km;
		}
	}

	public static final class Wagon {
		public final String number;
		public final int type;
		public final String price;
		public final boolean soldOut;

		Wagon(String number, int type, String price, boolean soldOut) {
			this.number = number;
			this.type = type;
			this.price = price;
			this.soldOut = soldOut;
		}

		public int seats() {
			return new int[] { 81, 60, 54, 36, 12, 18 }[type];
		}

		/** 0 - bottom, 1 - top, 2 - bottom side, 3 - top side */
		public int category(int seat) {
			if (type == PLATZ) {
				return (seat > 36 ? 2 : 0) + (seat % 2 == 0 ? 1 : 0);
			}
			return type == KUPE && seat % 2 == 0 ? 1 : 0;
		}

		public int categories() {
			return type == PLATZ ? 4 : type == KUPE ? 2 : 1;
		}
	}

	public static final class Train {
		public final String number;
		/** train class: il, irlb, irle, rlb, rle, cl */
		public final String type;
		public final boolean suburban, elReg;
		public final List<Stop> stops = new ArrayList<>();
		public final List<Wagon> wagons = new ArrayList<>();

		Train(String number, String type, boolean suburban, boolean elReg) {
			this.number = number;
			this.type = type;
			this.suburban = suburban;
			this.elReg = elReg;
		}

		Train stop(Station station, String arr, String dep, int km) {
			stops.add(new Stop(station, minutes(arr), minutes(dep), km));
			return this;
		}

		Train wagon(String number, int type, String price) {
			wagons.add(new Wagon(number, type, price, false));
			return this;
		}

		Train soldOut(String number, int type, String price) {
			wagons.add(new Wagon(number, type, price, true));
			return this;
		}

		public String route() {
			return stops.get(0).station.name + " - " + stops.get(stops.size() - 1).station.name;
		}

		public Stop stopAt(String station) {
			for (Stop stop : stops) {
				if (stop.station.code.equals(station) || stop.station.name.equalsIgnoreCase(station)) {
					return stop;
				}
			}
			return null;
		}
	}

	/** A train between two of its stations on a day. */
	public static final class Run {
		public final Train train;
		public final Stop from, to;
		/** the day the train leaves its first station */
		public final LocalDate origin;

		Run(Train train, Stop from, Stop to, LocalDate origin) {
			this.train = train;
			this.from = from;
			this.to = to;
			this.origin = origin;
		}

		public String depTime() {
			return time(from.dep);
		}

		public String arrTime() {
			return time(to.arr);
		}

		public LocalDate depDate() {
			return origin.plusDays(from.dep / 1440);
		}

		public LocalDate arrDate() {
			return origin.plusDays(to.arr / 1440);
		}

		/** travel time as H:mm */
		public String travel() {
			int minutes = to.arr - from.dep;
			return minutes / 60 + ":" + String.format("%02d", minutes % 60);
		}

		public TreeSet<Integer> freeSeats(Wagon wagon) {
			return Timetable.freeSeats(this, wagon);
		}

		public List<Wagon> wagonsWithSeats() {
			List<Wagon> result = new ArrayList<>();
			for (Wagon wagon : train.wagons) {
				if (!freeSeats(wagon).isEmpty()) {
					result.add(wagon);
				}
			}
			return result;
		}

		public int freeSeats(int type) {
			int count = 0;
			for (Wagon wagon : train.wagons) {
				if (wagon.type == type) {
					count += freeSeats(wagon).size();
				}
			}
			return count;
		}

		/** distinct prices of the wagons of a type that have free seats */
		public List<String> prices(int type) {
			List<String> prices = new ArrayList<>();
			for (Wagon wagon : wagonsWithSeats()) {
				if (wagon.type == type && !prices.contains(wagon.price)) {
					prices.add(wagon.price);
				}
			}
			return prices;
		}
	}

	public static final Station MINSK = new Station("Минск-Пассажирский", "2100001"),
			MINSK_EAST = new Station("Минск-Восточный", "2100014"),
			BREST = new Station("Брест-Центральный", "2100200"),
			BARANOVICHI = new Station("Барановичи-Полесские", "2100065"),
			GOMEL = new Station("Гомель", "2100100"),
			BORISOV = new Station("Борисов", "2100250"),
			ORSHA = new Station("Орша-Центральная", "2100170"),
			MOLODECHNO = new Station("Молодечно", "2100180"),
			SMOLENSK = new Station("Смоленск-Центральный", "2004510"),
			MOSCOW = new Station("Москва", "2000000"),
			PETERSBURG = new Station("Санкт-Петербург", "2004000");

	public static final List<Train> TRAINS = Arrays.asList(
			new Train("701Б", "irlb", false, true)
					.stop(MINSK, null, "06:40", 0).stop(BARANOVICHI, "08:20", "08:22", 145).stop(BREST, "10:05", null, 347)
					.wagon("01", SITTING, "24.50").wagon("02", SITTING, "24.50"),
			new Train("607Б", "irle", false, true)
					.stop(GOMEL, null, "17:00", 0).stop(MINSK, "21:10", "22:10", 303)
					.stop(BARANOVICHI, "24:35", "24:50", 448).stop(BREST, "28:05", null, 650)
					.wagon("03", PLATZ, "17.80").wagon("04", PLATZ, "17.80").wagon("05", KUPE, "26.40").wagon("06", KUPE, "31.20"),
			new Train("095Б", "il", false, false)
					.stop(MOSCOW, null, "15:30", 0).stop(SMOLENSK, "20:10", "20:15", 419).stop(ORSHA, "22:05", "22:10", 539)
					.stop(BORISOV, "23:40", "23:42", 675).stop(MINSK, "24:45", "25:05", 748).stop(BREST, "29:40", null, 1095)
					.soldOut("07", KUPE, "95.00").soldOut("08", SV, "160.00"),
			new Train("001Б", "irlb", false, true)
					.stop(MINSK, null, "22:15", 0).stop(ORSHA, "25:05", "25:10", 212).stop(SMOLENSK, "27:10", "27:15", 332)
					.stop(MOSCOW, "31:45", null, 751)
					.wagon("09", KUPE, "3900").wagon("10", SV, "7800").wagon("11", PLATZ, "2500"),
			new Train("029А", "irle", false, true)
					.stop(MOSCOW, null, "07:10", 0).stop(PETERSBURG, "11:05", null, 650)
					.wagon("12", SITTING, "2100").wagon("13", SOFT, "5400"),
			new Train("6501", "cl", true, false)
					.stop(MINSK, null, "06:10", 0).stop(MINSK_EAST, "06:22", "06:23", 6).stop(BORISOV, "07:20", null, 73),
			new Train("6502", "cl", true, false)
					.stop(BORISOV, null, "17:00", 0).stop(MINSK_EAST, "17:58", "17:59", 67).stop(MINSK, "18:10", null, 73),
			new Train("6601", "rle", true, false)
					.stop(MINSK, null, "08:00", 0).stop(BARANOVICHI, "10:40", null, 145),
			new Train("6703", "rle", true, false)
					.stop(MINSK, null, "07:05", 0).stop(MOLODECHNO, "08:20", null, 72),
			new Train("6705", "rle", true, false)
					.stop(MINSK, null, "18:30", 0).stop(MOLODECHNO, "19:45", null, 72),
			new Train("6304", "rle", true, false)
					.stop(SMOLENSK, null, "08:00", 0).stop(ORSHA, "10:05", null, 120));

	private static final Map<String, TreeSet<Integer>> FREE_SEATS = new HashMap<>();

	private Timetable() {
	}

	/** Trains that go from one station to the other on the day (by the departure from the first station). */
	public static List<Run> find(String from, String to, LocalDate date, boolean suburban) {
		List<Run> runs = new ArrayList<>();
		for (Train train : TRAINS) {
			Stop dep = train.stopAt(from), arr = train.stopAt(to);
			if (train.suburban == suburban && dep != null && arr != null && dep.dep >= 0 && arr.arr > dep.dep) {
				runs.add(new Run(train, dep, arr, date.minusDays(dep.dep / 1440)));
			}
		}
		runs.sort((a, b) -> Integer.compare(a.from.dep % 1440, b.from.dep % 1440));
		return runs;
	}

	public static Train train(String number) {
		for (Train train : TRAINS) {
			if (train.number.equals(number)) {
				return train;
			}
		}
		return null;
	}

	public static Station station(String nameOrCode) {
		for (Train train : TRAINS) {
			Stop stop = train.stopAt(nameOrCode);
			if (stop != null) {
				return stop.station;
			}
		}
		return null;
	}

	static synchronized TreeSet<Integer> freeSeats(Run run, Wagon wagon) {
		return FREE_SEATS.computeIfAbsent(run.train.number + "|" + run.origin + "|" + wagon.number, key -> {
			TreeSet<Integer> free = new TreeSet<>();
			for (int seat = 1; seat <= wagon.seats() && !wagon.soldOut; seat++) {
				// every third seat is already sold
				if ((seat + run.origin.getDayOfMonth()) % 3 != 0) {
					free.add(seat);
				}
			}
			return free;
		});
	}

	/** Takes free seats of the wagon for the passengers, in the range, with the bottom and top ones asked for; null when too few are free. */
	public static List<Integer> hold(Run run, Wagon wagon, int count, int from, int to, int down, int up) {
		TreeSet<Integer> free = run.freeSeats(wagon);
		List<Integer> seats = new ArrayList<>();
		synchronized (free) {
			for (int seat : free) {
				boolean bottom = wagon.category(seat) % 2 == 0;
				if (seats.size() < count && seat >= from && seat <= to && (bottom && down > 0 || !bottom && up > 0 || count - seats.size() > down + up)) {
					seats.add(seat);
					down -= bottom && down > 0 ? 1 : 0;
					up -= !bottom && up > 0 ? 1 : 0;
				}
			}
			if (seats.size() < count) {
				return null;
			}
			free.removeAll(seats);
		}
		return seats;
	}

	/** An order of either site: the wagon's seats held for its passengers until it is paid or annulled. */
	public static final class Order {
		public final String id;
		final Run run;
		final Wagon wagon;
		final List<String> names;
		final List<Integer> seats;
		public volatile boolean paid;

		Order(String id, Run run, Wagon wagon, List<String> names, List<Integer> seats) {
			this.id = id;
			this.run = run;
			this.wagon = wagon;
			this.names = names;
			this.seats = seats;
		}

		/** the price of its seats */
		String price() {
			return new java.math.BigDecimal(wagon.price).multiply(new java.math.BigDecimal(seats.size())).toString();
		}

		/** its seats as the sites write them: 3,5,7 */
		String places() {
			return seats.toString().replaceAll("[\\[\\] ]", "");
		}
	}

	/** Gives the order's held seats back to the wagon's free seats. */
	public static void release(Order order) {
		TreeSet<Integer> free = order.run.freeSeats(order.wagon);
		synchronized (free) {
			free.addAll(order.seats);
		}
	}

	public static String time(int minutes) {
		return minutes < 0 ? "" : String.format("%02d:%02d", minutes % 1440 / 60, minutes % 60);
	}

	public static int minutes(String time) {
		if (time == null) {
			return -1;
		}
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
