package velsato.io;

/** marks a device that bytes are written to */
public interface BasicOutputStream {
}
