/*
 * Holds the shared values of the train application: the Russian locale, carriage types, per-class
 * train stylers, patterns for stored station lists, document numbers, passwords and numeric input,
 * the broadcast permission name and the class links handed to the library. Classes implement the
 * interface to use these names unqualified, as TwoPaneActivity does with CLASS_CONSTANTS and
 * FormFragment with RUSSIAN_LOCALE and CURLY_SPLITTER.
 */
package ru.dordevia.bytrain.v2;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import ru.dordevia.bytrain.v2.activity.MainActivity;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.bytrain.v2.utils.TrainStyler;
import ru.dordevia.lifetools.ClassConstantsProvider;
import ru.dordevia.lifetools.service.BaseBackgroundService;

/**
 * Общие константы приложения
 */
public interface Constants {

	Locale RUSSIAN_LOCALE = new Locale("ru", "RU");

	/** Типы вагонов в порядке колонок расписания rw.by */
	List<String> CABIN_TYPES = Arrays.asList("Общий", "Сидячий", "Плацкартный", "Купейный", "Мягкий", "СВ");

	/** Оформление поезда по его классу */
	Map<String, TrainStyler> TRAIN_STYLERS = new HashMap<String, TrainStyler>() {
		{
			// Keyed by train class code; each styler gets a color string, a regular drawable and
			// its "b_" drawable. The map is filled in the instance initializer, and a code missing
			// here gives null from get.
			put("cl", new TrainStyler("#1976D2", R.drawable.cl, R.drawable.b_cl));
			put("il", new TrainStyler("#D32F2F", R.drawable.il, R.drawable.b_il));
			put("irlb", new TrainStyler("#7B1FA2", R.drawable.irlb, R.drawable.b_irlb));
			put("irle", new TrainStyler("#F57C00", R.drawable.irle, R.drawable.b_irle));
			put("rlb", new TrainStyler("#388E3C", R.drawable.rlb, R.drawable.b_rlb));
			put("rle", new TrainStyler("#00897B", R.drawable.rle, R.drawable.b_rle));
		}
	};

	/** Станции в настройках: {имя|страна|дорога|код}{...} */
	Pattern CURLY_SPLITTER = Pattern.compile("(?<=\\})(?=\\{)");

	/** Документы, номера которых пишутся кириллицей */
	List<String> DOC_NEEDED_TRANSLATE = Arrays.asList("Паспорт СССР", "Свидетельство о рождении");

	/**
	 * Each pattern describes a whole value: here two Latin capitals and seven digits, such as
	 * "AB1234567", while the Russian forms are ten or nine digits only.
	 */
	Pattern PATTERN_PASSPORT_BY = Pattern.compile("[A-Z]{2}\\d{7}");
	Pattern PATTERN_PASSPORT_RU = Pattern.compile("\\d{10}");
	Pattern PATTERN_PASSPORT_RU_OLD = Pattern.compile("\\d{9}");
	Pattern PATTERN_PASSPORT_SEEMAN_BY = Pattern.compile("[A-Z]{2}\\d{7}");
	Pattern PATTERN_PASSPORT_SEEMAN_RU = Pattern.compile("[A-ZА-Я]{2}\\d{7}");
	Pattern PATTERN_PASSPORT_USSR_AND_BIRTH_DOC_RU = Pattern.compile("[IVXLХС]{1,6}[А-ЯЁ]{2}\\d{6}");

	Pattern PATTERN_PASSWORD_BY = Pattern.compile("[A-Za-z0-9_.\\-]+");
	/**
	 * The lookaheads require at least one Latin letter and one digit, so "abc123" passes and
	 * "abcdef" fails; PATTERN_PASSWORD_BY accepts both.
	 */
	Pattern PATTERN_PASSWORD_RU = Pattern.compile("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z0-9!@#$%^&*()_+=.\\-]+");

	Pattern PATTERN_NUMBER = Pattern.compile("\\d+");
	Pattern PATTERN_CABIN_NUMBER = Pattern.compile("\\d+[A-Za-zА-Яа-яЁё]?");
	Pattern PATTERN_CABIN_PREFIX = Pattern.compile("[A-Za-zА-Яа-яЁё]");
	/**
	 * Digits with at most two decimals: "12", "12.5" and "12.50" match as a whole, "12." and
	 * "12.505" do not.
	 */
	Pattern PATTERN_FLOAT_LIMITED = Pattern.compile("\\d+(\\.\\d{1,2})?");

	/** Разрешение (signature), которым защищены рассылки о статусе покупки */
	String BROADCAST_PERMISSION = "ru.dordevia.bytrain.v2.permission.BROADCAST";

	/**
	 * Tells the library to use BackgroundService as the bound service and MainActivity for login;
	 * TwoPaneActivity returns this object from getClassConstants.
	 */
	ClassConstantsProvider CLASS_CONSTANTS = new ClassConstantsProvider() {
		@Override
		public Class<? extends BaseBackgroundService> getBackgroundServiceClass() {
			return BackgroundService.class;
		}

		@Override
		public Class<? extends Activity> getLoginActivityClass() {
			return MainActivity.class;
		}
	};
}
