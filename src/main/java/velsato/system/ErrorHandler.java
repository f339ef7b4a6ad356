/*
 * Reports a fatal VM error on the console and then halts. onError prints the major and minor codes
 * in hex and, when known, a symbolic name from translateIntoHumanReadableErrorCode. It then prints
 * the optional extra info and each stack trace pc, resolving each pc through
 * getHumanReadableStacktrace, which reads the application.jcst resource. Finally it sweeps the
 * buzzer up and down twice and spins forever.
 */
package velsato.system;

import java.io.IOException;

import velsato.comm.ConsoleOutputStream;
import velsato.io.Buzzer;
import velsato.io.Console;
import velsato.io.Resource;
import velsato.lang.ThreadExt;

/**
	This is the simplest possible error handler.
	It is invoked by unhandled exceptions deep inside the vm.
*/
public class ErrorHandler {

    /**
     * Maps a major code to a fixed name and returns null for any major code not listed. The minor
     * code is consulted only for major 0x4000. For example, (0x0203, any) gives
     * "IO_FILE_NOT_FOUND", and (0x0005, 0) gives null.
     */
    private static String translateIntoHumanReadableErrorCode(int majorCode, int minorCode)
    {
        // In every group the high byte matches the group named in its comment and the low byte
        // picks the error within it; 0x0302 is the second xmodem code.
        switch(majorCode)
        {
            /* application errors */
            case 0x0001: return "MEMORY_ACCESS_VIOLATION";
            case 0x0002: return "NULLPOINTER";
            case 0x0003: return "ILLEGAL_NUMBER_FORMAT";
            case 0x0004: return "ILLEGAL_ARGUMENT";

            /* execution engine errorcodes */
            case 0x0101: return "ESTACK_OVERFLOW";
            case 0x0102: return "RESOURCE_BUSY";

            /* io errorcodes */
            case 0x0201: return "IO";
            case 0x0202: return "IO_TIMEOUT";
            case 0x0203: return "IO_FILE_NOT_FOUND";
            case 0x0204: return "IO_BREAK_RECEIVED";
            case 0x0205: return "IO_FRAMING_ERROR";
            case 0x0206: return "IO_PARITY_ERROR";

            /* xmodem errorcodes */
            case 0x0301: return "XMODEM_RCV_CANCELLED_BY_REMOTE";
            case 0x0302: return "XMODEM_SYNC_FAIL";
            case 0x0303: return "XMODEM_TOO_MANY_RETRIES";
            case 0x0304: return "XMODEM_NO_SYNC";
            case 0x0305: return "XMODEM_XMIT_CANCELLED_BY_REMOTE";
            case 0x0306: return "XMODEM_XMIT_FAIL";
            case 0x0307: return "XMODEM_NO_ACK";


            /* uclnrv2d errors */
            case 0x0401: return "EXCEPTION_UCL_NRV2D_INPUT_OVERRUN";
            case 0x0402: return "EXCEPTION_UCL_NRV2D_OUTPUT_OVERRUN";
            case 0x0403: return "EXCEPTION_UCL_NRV2D_LOOKBEHIND_OVERRUN";
            case 0x0404: return "EXCEPTION_UCL_NRV2D_WRONG_SIZE";

            /* jcbi errors */
            case 0x0501: return "JCBI_WRONG_MAGIC";
            case 0x0502: return "JCBI_ARCHIVE_LENGTH_MISMATCH";
            case 0x0503: return "JCBI_CRC_FAILED";
            case 0x0504: return "JCBI_UNSUPPORTED_FORMAT";
            case 0x0505: return "JCBI_NO_FOLLOWING_ARCHIVE";
            case 0x0506: return "JCBI_UNSUPPORTED_COMPRESSION";
            case 0x0507: return "JCBI_DECOMPRESSION_FAILURE";
            case 0x0508: return "JCBI_INVALID_CONTENT_LENGTHS";

            /* jcar errors */
            case 0x0601: return "JCAR_WRONG_MAGIC";
            case 0x0602: return "JCAR_ARCHIVE_LENGTH_MISMATCH";
            case 0x0603: return "JCAR_CRC_FAILED";
            case 0x0604: return "JCAR_UNSUPPORTED_FORMAT";

            /* heap errors */
            case 0x0701: return "HEAP_DEAD_HANDLE";
            case 0x0702: return "HEAP_INVALID_HANDLE";
            case 0x0703: return "OUT_OF_MEMORY";
            case 0x0704: return "HEAP_INVALID";

            /* i2c errors */
            case 0x0801: return "I2C_TRANSMISSION_FAILED";

            /* rtc errors */
            case 0x0901: return "RTC_TIME_INVALID";

            /* flash errors */
            case 0x0A01: return "FLASH_MEMORY_OUT_OF_BOUNDS";
            case 0x0A02: return "FLASH_WRITE_PROTECTED";
            case 0x0A03: return "FLASH_NOT_WRITABLE";

            /* tlv errors */
            case 0x0B01: return "TLV_PARSE_ERROR";
            case 0x0B02: return "TLV_OUT_OF_MEMORY";
            case 0x0B03: return "TLV_ILLEGAL_TAG";

            /* system properties */
            case 0x0C01: return "SYSTEM_PROPERTIES_CORRUPTED";
            case 0x0C02: return "SYSTEM_PROPERTIES_OUT_OF_MEMORY";
            case 0x0C03: return "SYSTEM_PROPERTIES_WRITE_ERROR";
            case 0x0C04: return "MALFORMED_PROPERTY_VALUE";
            case 0x0C05: return "UNKNOWN_PROPERTY";

            /* string errors */
            case 0x0D01: return "STRING_OUT_OF_BOUNDS";
            case 0x0D02: return "STRING_MALFORMED";
            case 0x0D03: return "STRING_UNSUPPORTED_ENCODING";

            /* hardware tests */
            case 0x2011: return "HARDWARE_TEST_REG_ROLLING1";
            case 0x2012: return "HARDWARE_TEST_REG_ROLLING0";
            case 0x2013: return "HARDWARE_TEST_REG_AAAAAAAA";
            case 0x2014: return "HARDWARE_TEST_REG_55555555";
            case 0x2015: return "HARDWARE_TEST_REG_00000000";
            case 0x2016: return "HARDWARE_TEST_REG_FFFFFFFF";
            case 0x2017: return "HARDWARE_TEST_REG_VERIFY";
            case 0x2018: return "HARDWARE_TEST_MEM_DATA_ROLLING1";
            case 0x2019: return "HARDWARE_TEST_MEM_DATA_ROLLING0";
            case 0x201A: return "HARDWARE_TEST_MEM_DATA_AAAAAAAA";
            case 0x201B: return "HARDWARE_TEST_MEM_DATA_55555555";
            case 0x201C: return "HARDWARE_TEST_MEM_DATA_00000000";
            case 0x201D: return "HARDWARE_TEST_MEM_DATA_FFFFFFFF";
            case 0x201E: return "HARDWARE_TEST_MEM_ADDR_LEVEL1";
            case 0x201F: return "HARDWARE_TEST_MEM_ADDR_LEVEL2";
            case 0x2020: return "HARDWARE_TEST_MEM_ADDR_LEVEL3";
            case 0x2021: return "HARDWARE_TEST_MEM_ADDR_LEVEL4";
            case 0x2022: return "HARDWARE_TEST_MEM_AREA_LEVEL1";
            case 0x2023: return "HARDWARE_TEST_MEM_AREA_LEVEL2";

            /* vm errors */
            case 0x4000:
                // Minor 0x03 and 0x04 get their own texts and every other minor gets the generic
                // archive name. Each branch returns, so control never falls through into case
                // 0x4001.
                switch (minorCode)
                {
                    case 0x03: return "VM: APPL-ARCHIVE NOT FOUND";
                    case 0x04: return "VM: APPL-ARCHIVE INVALID";
                    default: return "VM_ARCHIVE_ERROR";
                }
            case 0x4001: return "VM_RUNTIME_ERROR";
            case 0x4002: return "VM_COMPILETIME_ERROR";
            case 0x4003: return "VM_UNCAUGHT_JAVA_EXCEPTION";
            case 0x4004: return "VM_UNCAUGHT_RESULT_CODE";
        }

        // Reached for unlisted major codes; onError treats null as having no name to print.
        return null;
    }

    /**
        Resolves a program counter to a source file and line using the
        "application.jcst" resource. Returns null if nothing was found or
        the resource is missing or invalid.
    */
    private static String getHumanReadableStacktrace(int pc)
    {
        // Buffer sizes match the record layouts read below. The header is 8 bytes. An entry is 16
        // bytes holding four big-endian ints: start, end, scope offset and filename offset. A
        // scope is 12 bytes (start, end, line offset) and a line entry is 12 bytes (start, end,
        // line number).
        byte[] header = new byte[8];
        byte[] entry = new byte[16];
        byte[] scope = new byte[12];
        byte[] line_entry = new byte[12];

        // Every IOException inside, including the one thrown for a bad header, ends at the null
        // return at the bottom.
        try
        {
            // open resource
            Resource resource = new Resource("application.jcst");

            // read header
            resource.read(header);
            // The eight header bytes must equal these fixed values exactly; any mismatch throws,
            // so a foreign resource yields null rather than garbage output.
            if (!(header[0x00] == 0x6a && header[0x01] == 0x63 &&
                  header[0x02] == 0x73 && header[0x03] == 0x74 &&
                  header[0x04] == 0x00 && header[0x05] == 0x01 &&
                  header[0x06] == 0x00 && header[0x07] == 0x00))
            {
                throw new IOException("not a jcstacktrace 1.0 archive!");
            }

            // read entries one after another
            String filename = null;
            // This label lets the scope and line loops leave all three nested loops at once when
            // they reach a table terminator.
            entries:
            for (;;)
            {
                // read entry
                resource.read(entry);

                // parse entry
                int start = ((entry[0x00] & 0xff) << 24) | ((entry[0x01] & 0xff) << 16) | ((entry[0x02] & 0xff) << 8) | (entry[0x03] & 0xff);
                // Each field is assembled high byte first, so bytes 00 00 01 2A give 0x12A (298).
                int end   = ((entry[0x04] & 0xff) << 24) | ((entry[0x05] & 0xff) << 16) | ((entry[0x06] & 0xff) << 8) | (entry[0x07] & 0xff);
                int scope_offset   = ((entry[0x08] & 0xff) << 24) | ((entry[0x09] & 0xff) << 16) | ((entry[0x0a] & 0xff) << 8) | (entry[0x0b] & 0xff);
                int filename_offset   = ((entry[0x0c] & 0xff) << 24) | ((entry[0x0d] & 0xff) << 16) | ((entry[0x0e] & 0xff) << 8) | (entry[0x0f] & 0xff);

                // A start of zero ends the entry table. Ranges are inclusive at both ends, so pc
                // == end still matches.
                if (start != 0)
                {
                    // check if entry matches pc
                    if (pc >= start && pc <= end)
                    {
                        // seek to the filename
                        resource.seek(filename_offset, true);

                        // read the length of the filename
                        int strlen = (resource.read() << 8) | resource.read();

                        // read the filename
                        byte[] b = new byte[strlen];
                        // The length prefix just read is two bytes, high byte first; 0x00 0x0B
                        // means an 11-byte name.
                        resource.read(b);
                        // The name is kept before the scopes are searched so the later
                        // "line=unknown" result can still report the file if no scope or line
                        // matches.
                        filename = new String(b);

                        // seek to the first scope
                        resource.seek(scope_offset, true);

                        // read all scopes
                        do
                        {
                            // read the next scope
                            resource.read(scope);
                            // Scopes are read one after another from scope_offset until a record
                            // whose start is zero.
                            int scope_start = ((scope[0x00] & 0xff) << 24) | ((scope[0x01] & 0xff) << 16) | ((scope[0x02] & 0xff) << 8) | (scope[0x03] & 0xff);
                            int scope_end = ((scope[0x04] & 0xff) << 24) | ((scope[0x05] & 0xff) << 16) | ((scope[0x06] & 0xff) << 8) | (scope[0x07] & 0xff);
                            int line_offset = ((scope[0x08] & 0xff) << 24) | ((scope[0x09] & 0xff) << 16) | ((scope[0x0a] & 0xff) << 8) | (scope[0x0b] & 0xff);

                            // Reaching the scope terminator leaves the entry loop entirely, so no
                            // further entries are examined once the first matching entry is found.
                            if (scope_start == 0)
                            {
                                // end of scope table reached
                                break entries;
                            }
                            else
                            {
                                // check if scope matches pc
                                if (pc >= scope_start && pc <= scope_end)
                                {
                                    // seek to line table
                                    resource.seek(line_offset, true);

                                    // read line table
                                    do
                                    {
                                        // read the entry
                                        resource.read(line_entry);
                                        // Line entries follow the same pattern: consecutive
                                        // 12-byte records ending with a zero start.
                                        int line_start = ((line_entry[0x00] & 0xff) << 24) | ((line_entry[0x01] & 0xff) << 16) | ((line_entry[0x02] & 0xff) << 8) | (line_entry[0x03] & 0xff);
                                        int line_end = ((line_entry[0x04] & 0xff) << 24) | ((line_entry[0x05] & 0xff) << 16) | ((line_entry[0x06] & 0xff) << 8) | (line_entry[0x07] & 0xff);
                                        int line_number = ((line_entry[0x08] & 0xff) << 24) | ((line_entry[0x09] & 0xff) << 16) | ((line_entry[0x0a] & 0xff) << 8) | (line_entry[0x0b] & 0xff);

                                        // The end of the line table without a match also lands on
                                        // the "line=unknown" result for the found file.
                                        if (line_start == 0)
                                        {
                                            // end of line table reached
                                            break entries;
                                        }
                                        else
                                        {
                                            // For example, pc 0x150 with a line entry 0x140..0x15F
                                            // and number 42 in file "Main" returns
                                            // "source=Main.java line=42"; the stored name has no
                                            // extension and ".java" is appended.
                                            if (pc >= line_start && pc <= line_end)
                                            {
                                                return "source=".concat(filename).concat(".java").concat(" line=").concat(Integer.toString(line_number));
                                            }
                                        }
                                    }
                                    while(true);
                                }
                            }
                        }
                        while (true);
                    }
                }
                else
                {
                    // The entry table ended with no entry covering pc, so filename stays null.
                    break;
                }
            }

            // if a filename was found, line numbers have not been resolved
            if (null != filename)
            {
                // For example, "source=Main.java line=unknown".
                return "source=".concat(filename).concat(".java").concat(" line=unknown");
            }
            else
            {
                // No entry covered the pc, so onError prints only the hex pc.
                return null;
            }
        }
        catch(IOException e)
        {
        }
        // Reached only through the catch, for example when the resource is missing, the header is
        // wrong or a read fails.
        return null;
    }

	/**
        Gets invoked by the VM.
        Prints the error to the console, sounds the buzzer and halts.
	*/
    public static void onError(int majorCode, int minorCode, int stackTrace[], String moreInfo)
    {
		// Output order is banner, codes, optional name, optional info, optional stack trace; then
		// come the buzzer and the endless loop.
		final ConsoleOutputStream con = Console.out;
		con.println("== Internal Errorhandler! ==");
		// toHexString gives lowercase digits with no padding, so major 0x4003 prints "0x4003" and
		// minor 3 prints "0x3".
		final String majorCodeStr = "0x".concat(Integer.toHexString(majorCode));
		final String minorCodeStr = "0x".concat(Integer.toHexString(minorCode));
		con.println("Code: ".concat("major=").concat(majorCodeStr).concat(" minor=").concat(minorCodeStr));
        // The name line is printed only when the code is listed.
        String humanReadableErrorCodeStr = translateIntoHumanReadableErrorCode(majorCode, minorCode);
        if (null != humanReadableErrorCodeStr)
        {
            con.println(humanReadableErrorCodeStr);
        }
		// Extra info, when present, is printed inside single quotes.
		if(null != moreInfo) con.println("Name: '".concat(moreInfo).concat("'"));	
        // The stack trace is optional. Each pc is followed by its source line when
        // application.jcst resolves it.
        if(null != stackTrace)
        {
            con.println("StackTrace: ");
            // Frames are printed in array order, each pc on its own line.
            for(int i = 0; i < stackTrace.length; i++)
            {
                String pcStr = Integer.toHexString(stackTrace[i]);
                // Left-pads to 8 digits: 0x1A2B becomes "00001a2b". Negative values already give 8
                // digits in two's complement.
                while (pcStr.length() < 8)
                {
                    pcStr = "0".concat(pcStr);
                }
    			con.println("0x".concat(pcStr));
                // Each frame reopens and rescans the resource; a pc with no match adds no second
                // line.
                String sourceStr = getHumanReadableStacktrace(stackTrace[i]);
                if (null != sourceStr)
                {
                    con.println(sourceStr);
                }
            }
        }
        
        // The buzzer signals the failure audibly after the console report.
        Buzzer buzzer = new Buzzer();
		
	    try 
		{
			// Two passes, each ramping the tone up from 100 to 3990 and down from 4000 to 110 in
			// steps of 10, giving 390 steps per ramp with sleep(1) between steps.
			for(int j=0; j<2; j++)
			{ 	
				for(int i = 100; i < 4000; i = i+10) 
				{
					buzzer.on(i); 
					ThreadExt.sleep(1);
				}
	
				for(int i = 4000; i > 100; i = i-10) 
				{
					buzzer.on(i); 
					ThreadExt.sleep(1);
				}
			}
	    }
        catch (InterruptedException e) {}
		// Runs even if a sleep was interrupted, because the catch only swallows the exception.
		// After it the thread spins forever and onError never returns to the VM.
		buzzer.off();
		
		while(true);
	}
}
