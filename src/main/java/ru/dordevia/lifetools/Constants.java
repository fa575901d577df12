package ru.dordevia.lifetools;

/**
 * Common constants of the library; fragments implement it to share them.
 */
public interface Constants {
}
