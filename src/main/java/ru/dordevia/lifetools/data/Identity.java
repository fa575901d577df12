/*
 * Contract for objects that report an integer identifier.
 */
package ru.dordevia.lifetools.data;

public interface Identity {
	int getId();
}
