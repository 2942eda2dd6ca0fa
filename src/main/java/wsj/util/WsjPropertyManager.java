package wsj.util;

import java.io.FileInputStream;

import org.apache.commons.configuration.PropertiesConfiguration;

import wsj.Jikimi;
import wsj.log.WsjLogManager;

public class WsjPropertyManager {

	private static String propFilePath; // 프로퍼티파일 경로
	private static PropertiesConfiguration props; // configuration 객체

	/**
	 * 프로퍼티 객체가 없으면 프로퍼티파일을 읽어 생성
	 */
	private static void getInstance() {
		try {
			// Loaded once on first use; a missing path or unreadable file throws
			// IllegalStateException and the next call retries.
			if (props == null) {
				propFilePath = Jikimi.getPropertyPath(); // 프로퍼티파일 경로 설정
				if (propFilePath == null) {
					throw new Exception();
				}
				props = new PropertiesConfiguration(); // 프로퍼티 객체 생성
				props.load(new FileInputStream(propFilePath));
			}
		} catch (Exception e) {
			props = null; // 읽지 못한 설정은 두지 않고 다음 호출에서 다시 읽는다
			WsjLogManager.error("프로퍼티파일 로드중 오류!!! property file path : " + propFilePath);
			throw new IllegalStateException("property file load fail : " + propFilePath, e);
		}
	}

	/**
	 * @param key 프로퍼티 키
	 * @return String - 설정값
	 */
	public static String getProperty(String key) {
		getInstance();
		return props.getString(key);
	}

	public static String[] getProperties(String key) {
		getInstance();
		return props.getStringArray(key);
	}

	// 프로퍼티 리로드
	public static void reload() {
		// Only drops the cached settings; the file is read again on the next getProperty or
		// getProperties call.
		props = null;
	}
}
