package velsato.io;

/** marks a device that bytes are read from */
public interface BasicInputStream {
}
