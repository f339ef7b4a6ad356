package velsato.comm;

/** marks a device that lines are read from */
public interface ConsoleInputStream {
}
