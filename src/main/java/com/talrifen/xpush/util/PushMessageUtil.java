package com.talrifen.xpush.util;

public class PushMessageUtil {
	// PushMessage를 읽기 쉽게 변환
	public static String makeReadable(byte[] pushMessage) {
		// Each byte is cast to a char on its own, so text that uses multi-byte encodings does not
		// display as its original characters.
		StringBuffer sbf = new StringBuffer();

		for (byte b : pushMessage) {
			switch (b) {
				// The (byte) casts are needed because 0xff as an int is 255, which is outside the
				// byte range of the switch.
				case (byte) 0x11 :
				case (byte) 0x12 :
				case (byte) 0x13 :
				case (byte) 0xff : {
					// control & binary code HEX Dump
					sbf.append(String.format("[0x%02X]", b));
					break;
				}

				default : {
					// control & binary 코드아니면 텍스트로 표현
					char c = (char) b;
					sbf.append(c);
					break;
				}
			}
		}

		return sbf.toString();
	}

	// PushMessage를 Hex & ASCII로 변환
	public static String hexAndRaw(byte[] pushMessage) {
		// The output is two rows that line up: control names or hex on the first row, printable
		// characters on the second. Every cell is 6 characters wide.
		StringBuffer sbf = new StringBuffer();

		for (byte b : pushMessage) {
			switch (b) {
				case (byte) 0xff : {
					// control code 이름 표시
					sbf.append(String.format("[ TR ]"));
					break;
				}
				case (byte) 0x11 : {
					// control code 이름 표시
					sbf.append(String.format("[ CS ]"));
					break;
				}
				case (byte) 0x12 : {
					// control code 이름 표시
					sbf.append(String.format("[ RS ]"));
					break;
				}
				case (byte) 0x13 : {
					// control code 이름 표시
					sbf.append(String.format("[ TS ]"));
					break;
				}

				default : {
					// 그 외 바이트는 HEX Dump
					sbf.append(String.format("[0x%02X]", b));
					break;
				}
			}
		}

		sbf.append("\n");

		for (byte b : pushMessage) {
			switch (b) {
				case (byte) 0x11 :
				case (byte) 0x12 :
				case (byte) 0x13 :
				case (byte) 0xff : {
					// control & binary code HEX Dump
					sbf.append(String.format("[0x%02X]", b));
					break;
				}

				default : {
					// control & binary 코드아니면 텍스트로 표현
					char c = (char) b;

					// Control characters get a blank 6-wide cell so the alignment with the first
					// row is kept.
					if (!Character.isISOControl(c))
						sbf.append(String.format("[%3c ]", c));
					else
						sbf.append(String.format("[    ]", c));

					break;
				}
			}
		}

		return sbf.toString();
	}

}
