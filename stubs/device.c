/*
 * Stand-in for the device: NOT its firmware. On the board, the Java VM implements the library's
 * native methods; on a host, this JVM agent library plays that part so the library runs:
 *   java -agentpath:target/libdevice.so -cp target/classes ...
 * HotSpot looks natives up in agent libraries, so no loading code is needed.
 * Settings (environment): DEVICE_UART0..3, DEVICE_RESOURCES (see README.md).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return JNI_OK;
}

/* ---- helpers ---- */

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throwIO(JNIEnv *env, const char *msg)
{
	throwNew(env, "java/io/IOException", msg);
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	return (*env)->GetIntField(env, obj, id);
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	(*env)->SetIntField(env, obj, id, value);
}

/* read len bytes; returns how many were read before the end, -1 on an error */
static ssize_t readFully(int fd, unsigned char *buf, size_t len)
{
	size_t done = 0;
	while (done < len) {
		ssize_t n = read(fd, buf + done, len - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return -1;
		if (n == 0)
			break;
		done += n;
	}
	return done;
}

static int writeFully(int fd, const unsigned char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

/* ---- velsato.io.Console ---- */

JNIEXPORT void JNICALL Java_velsato_io_Console_println(JNIEnv *env, jobject self, jstring str)
{
	if (str == NULL) {
		throwNew(env, "java/lang/NullPointerException", "str must not be null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	writeFully(1, (const unsigned char *)chars, strlen(chars));
	writeFully(1, (const unsigned char *)"\n", 1);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

/* ---- velsato.io.Buzzer: a host has no buzzer, the frequency is only kept ---- */

static int buzzerFrequency;

JNIEXPORT void JNICALL Java_velsato_io_Buzzer_on(JNIEnv *env, jobject self, jint frequency)
{
	buzzerFrequency = frequency;
}

JNIEXPORT void JNICALL Java_velsato_io_Buzzer_off(JNIEnv *env, jobject self)
{
	buzzerFrequency = 0;
}

/* ---- velsato.io.Resource: a file in DEVICE_RESOURCES (the current folder when unset) ---- */

JNIEXPORT void JNICALL Java_velsato_io_Resource_open(JNIEnv *env, jobject self, jstring name)
{
	const char *dir = getenv("DEVICE_RESOURCES");
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	char *path = malloc((dir ? strlen(dir) : 1) + strlen(chars) + 2);
	sprintf(path, "%s/%s", dir ? dir : ".", chars);
	int fd = open(path, O_RDONLY);
	if (fd < 0)
		throwIO(env, strerror(errno));
	else
		setIntField(env, self, "m_handle", fd);
	free(path);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNICALL Java_velsato_io_Resource_read__(JNIEnv *env, jobject self)
{
	unsigned char c;
	ssize_t n = readFully(intField(env, self, "m_handle"), &c, 1);
	if (n != 1) {
		throwIO(env, n < 0 ? strerror(errno) : "end of resource");
		return -1;
	}
	return c;
}

JNIEXPORT void JNICALL Java_velsato_io_Resource_read___3B(JNIEnv *env, jobject self, jbyteArray b)
{
	jsize len = (*env)->GetArrayLength(env, b);
	unsigned char *buf = malloc(len + 1);
	ssize_t n = readFully(intField(env, self, "m_handle"), buf, len);
	if (n != len)
		throwIO(env, n < 0 ? strerror(errno) : "end of resource");
	else
		(*env)->SetByteArrayRegion(env, b, 0, len, (jbyte *)buf);
	free(buf);
}

JNIEXPORT void JNICALL Java_velsato_io_Resource_seek(JNIEnv *env, jobject self, jint offset, jboolean absolute)
{
	if (lseek(intField(env, self, "m_handle"), offset, absolute ? SEEK_SET : SEEK_CUR) < 0)
		throwIO(env, strerror(errno));
}

/* ---- velsato.lang.ThrowableExt ---- */

JNIEXPORT jstring JNICALL Java_velsato_lang_ThrowableExt_getClassName(JNIEnv *env, jclass cls, jobject t)
{
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
	return (jstring)(*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, t), getName);
}

/* a desktop JVM records no method offsets */
JNIEXPORT jintArray JNICALL Java_velsato_lang_ThrowableExt_getOffsets(JNIEnv *env, jclass cls, jobject t)
{
	return NULL;
}

/* ---- velsato.comm.UART: port n is the host file in DEVICE_UARTn ---- */

#define PARAMS_ECHO 0x80

struct uart {
	int rfd, wfd;        /* the host file; stdin and stdout for port 0 with no setting */
	jobject owner;       /* the UART that has the port open */
	int baud, params, guard;                 /* in effect */
	int nextBaud, nextParams, nextGuard;     /* taking effect on flush */
};

static struct uart uarts[4];

static struct uart *uartOf(JNIEnv *env, jobject self)
{
	return &uarts[intField(env, self, "m_port") & 3];
}

/* stores errno in m_errorCode and throws an IOException with its text */
static void uartFail(JNIEnv *env, jobject self)
{
	int error = errno;
	setIntField(env, self, "m_errorCode", error);
	throwIO(env, strerror(error));
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_initUart(JNIEnv *env, jobject self)
{
	int port = intField(env, self, "m_port");
	struct uart *u = &uarts[port];
	char name[16];
	sprintf(name, "DEVICE_UART%d", port);
	const char *path = getenv(name);
	if (path != NULL) {
		int fd = open(path, O_RDWR | O_NOCTTY);
		if (fd < 0) {
			uartFail(env, self);
			return;
		}
		u->rfd = u->wfd = fd;
	} else if (port == 0) {
		u->rfd = 0;
		u->wfd = 1;
	} else {
		char msg[48];
		sprintf(msg, "%s is not set", name);
		throwIO(env, msg);
		return;
	}
	u->owner = (*env)->NewGlobalRef(env, self);
	u->baud = u->nextBaud = 9600;
	u->params = u->nextParams = 0;
	u->guard = u->nextGuard = 0;
}

/* with PARAMS_ECHO in effect, bytes read are written back */
static int echo(struct uart *u, const unsigned char *buf, size_t len)
{
	return (u->params & PARAMS_ECHO) ? writeFully(u->wfd, buf, len) : 0;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_available(JNIEnv *env, jobject self)
{
	int n;
	if (ioctl(uartOf(env, self)->rfd, FIONREAD, &n) < 0) {
		uartFail(env, self);
		return 0;
	}
	return n;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_read__(JNIEnv *env, jobject self)
{
	struct uart *u = uartOf(env, self);
	unsigned char c;
	ssize_t n = readFully(u->rfd, &c, 1);
	if (n < 0 || echo(u, &c, n) < 0) {
		uartFail(env, self);
		return -1;
	}
	return n == 0 ? -1 : c;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_read___3BII(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
	struct uart *u = uartOf(env, self);
	if (off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, buf)) {
		throwNew(env, "java/lang/IndexOutOfBoundsException", "off and len must lie in buf");
		return -1;
	}
	if (len == 0)
		return 0;
	unsigned char *tmp = malloc(len);
	ssize_t n;
	do
		n = read(u->rfd, tmp, len);
	while (n < 0 && errno == EINTR);
	if (n < 0 || echo(u, tmp, n) < 0)
		uartFail(env, self);
	else
		(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)tmp);
	free(tmp);
	return n > 0 ? n : -1;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_skip(JNIEnv *env, jobject self, jint n)
{
	struct uart *u = uartOf(env, self);
	int avail;
	if (ioctl(u->rfd, FIONREAD, &avail) < 0) {
		uartFail(env, self);
		return 0;
	}
	if (n > avail)
		n = avail;
	if (n <= 0)
		return 0;
	unsigned char *tmp = malloc(n);
	ssize_t done = readFully(u->rfd, tmp, n);
	free(tmp);
	if (done < 0) {
		uartFail(env, self);
		return 0;
	}
	return done;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_write__I(JNIEnv *env, jobject self, jint b)
{
	unsigned char c = (unsigned char)b;
	if (writeFully(uartOf(env, self)->wfd, &c, 1) < 0)
		uartFail(env, self);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_write___3BII(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
	if (off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, b)) {
		throwNew(env, "java/lang/IndexOutOfBoundsException", "off and len must lie in b");
		return;
	}
	unsigned char *tmp = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)tmp);
	if (writeFully(uartOf(env, self)->wfd, tmp, len) < 0)
		uartFail(env, self);
	free(tmp);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setBaudrate(JNIEnv *env, jobject self, jint baudrate)
{
	uartOf(env, self)->nextBaud = baudrate;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_getBaudrate(JNIEnv *env, jobject self)
{
	return uartOf(env, self)->baud;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setParams(JNIEnv *env, jobject self, jint params)
{
	uartOf(env, self)->nextParams = params;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_getParams(JNIEnv *env, jobject self)
{
	return uartOf(env, self)->params;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setCharacterGuardTime(JNIEnv *env, jobject self, jint guardTime)
{
	uartOf(env, self)->nextGuard = guardTime;
}

static speed_t speedOf(int baud)
{
	static const struct { int baud; speed_t speed; } speeds[] = {
		{ 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 2400, B2400 }, { 4800, B4800 },
		{ 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 },
		{ 115200, B115200 }, { 230400, B230400 }, { 460800, B460800 }, { 921600, B921600 },
	};
	for (size_t i = 0; i < sizeof(speeds) / sizeof(speeds[0]); i++)
		if (speeds[i].baud == baud)
			return speeds[i].speed;
	return B0;
}

/* applies baud rate, parity, bits per character and flow control to a tty */
static int applyTermios(int fd, int baud, int params)
{
	static const tcflag_t sizes[] = { CS8, CS7, CS6, CS5 };
	struct termios t;
	speed_t speed = speedOf(baud);
	if (speed == B0) {
		errno = EINVAL;
		return -1;
	}
	if (tcgetattr(fd, &t) < 0 || cfsetispeed(&t, speed) < 0 || cfsetospeed(&t, speed) < 0)
		return -1;
	t.c_cflag &= ~(PARENB | PARODD | CSIZE | CRTSCTS);
	if ((params & 0x7) == 0x1)
		t.c_cflag |= PARENB | PARODD;
	else if ((params & 0x7) == 0x2)
		t.c_cflag |= PARENB;
	t.c_cflag |= sizes[(params & 0x18) >> 3];
	if (params & 0x20)
		t.c_cflag |= CRTSCTS;
	t.c_iflag &= ~(IXON | IXOFF);
	if (params & 0x40)
		t.c_iflag |= IXON | IXOFF;
	if (tcsetattr(fd, TCSANOW, &t) < 0)
		return -1;
	return tcdrain(fd);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_flush(JNIEnv *env, jobject self)
{
	struct uart *u = uartOf(env, self);
	if (isatty(u->wfd) && applyTermios(u->wfd, u->nextBaud, u->nextParams) < 0) {
		uartFail(env, self);
		return;
	}
	u->baud = u->nextBaud;
	u->params = u->nextParams;
	u->guard = u->nextGuard;
}

/* closes the port once: close() calls it, and the JVM's finalizer may call it again */
JNIEXPORT void JNICALL Java_velsato_comm_UART_finalize(JNIEnv *env, jobject self)
{
	int port = intField(env, self, "m_port");
	struct uart *u = &uarts[port];
	if (u->owner == NULL || !(*env)->IsSameObject(env, u->owner, self))
		return;
	if (u->rfd > 2)
		close(u->rfd);
	u->rfd = u->wfd = -1;
	(*env)->DeleteGlobalRef(env, u->owner);
	u->owner = NULL;
	jclass cls = (*env)->FindClass(env, "velsato/comm/UART");
	jfieldID openports = (*env)->GetStaticFieldID(env, cls, "m_openports", "I");
	(*env)->SetStaticIntField(env, cls, openports, (*env)->GetStaticIntField(env, cls, openports) & ~(1 << port));
}
