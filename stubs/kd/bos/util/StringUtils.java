package kd.bos.util;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNumeric(String text) {
        return !isEmpty(text) && text.chars().allMatch(Character::isDigit);
    }
}
