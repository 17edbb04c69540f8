package org.talrilio.guard.core;

import java.util.List;

/**
 * Плагин сканирования: единая абстракция для отдельной проверки.
 */
public interface Scanner {

    /** Имя проверки. */
    String name();

    /** Выполнить проверку и вернуть 0..N находок. */
    List<Finding> scan(ScanContext ctx) throws Exception;
}
