/*
 * Reads SIM state and per-slot SIM details through TelephonyManager, using reflection to try
 * methods whose names end in "Gemini" and falling back to the standard names with an int slot
 * argument. setCTelephoneInfo fills the two readiness flags, which isDualSim returns;
 * getDualSimInfo and getSingleSimInfo build JSON arrays with deviceId, operatorName,
 * simCountryIso, subscriberId and simSerialNumber per slot. Both reflective helpers turn any
 * failure into GeminiMethodNotFoundException, which drives the fallback. One shared instance is
 * handed out by getCTelephoneInfo.
 */
package com.elsavik.plugin;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTelephoneInfo {
	private String imeiSIM1;
	private String imeiSIM2;
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;
	private String line1Number;
	private String line2Number;
	private String networkType1;
	private String networkType2;
	private String simSerialNumber1;
	private String simSerialNumber2;
	private String subscriberId1;
	private String subscriberId2;
	private String iNumeric1;
	private String iNumeric2;
	private String iDataConnected1;
	/**
	 * Starts as "0", so isDataConnected2 is false until it changes; iDataConnected1 starts null,
	 * which isDataConnected1 also treats as false.
	 */
	private String iDataConnected2 = "0";

	private String simCountryIso1;
	private String simCountryIso2;

	private String deviceSoftwareVersion1;// IMEI/SV
	private String deviceSoftwareVersion2;

	private String voiceMailAlphaTag1;// 语音邮件标签
	private String voiceMailAlphaTag2;

	private String voiceMailNumber1;// 语音邮件号码
	private String voiceMailNumber2;

	/**
	 * Created lazily by getCTelephoneInfo; the package-private constructor keeps other packages
	 * from making their own.
	 */
	private static CTelephoneInfo instance;

	CTelephoneInfo() {
	}

	public String getImeiSIM1() {
		return imeiSIM1;
	}

	public String getImeiSIM2() {
		return imeiSIM2;
	}

	public boolean isSIM1Ready() {
		return isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return isSIM2Ready;
	}

	/**
	 * 是否为双卡手机（以SIM2是否准备好为准）
	 * 
	 * @param telephonyManager
	 *            注意：当且仅当SIM卡准备好的情况下才能正确判断是否为双卡
	 * @return boolean 返回类型
	 */
	public boolean isDualSim(TelephonyManager telephonyManager) {
		// Refreshes both flags first, so the answer reflects the SIM state at call time and is
		// false whenever slot 1 is not ready.
		setCTelephoneInfo(telephonyManager);
		return isSIM2Ready;
	}

	public String getLine1Number() {
		return line1Number;
	}

	public String getLine2Number() {
		return line2Number;
	}

	public String getNetworkType1() {
		return networkType1;
	}

	public String getNetworkType2() {
		return networkType2;
	}

	public String getSimSerialNumber1() {
		return simSerialNumber1;
	}

	public String getSimSerialNumber2() {
		return simSerialNumber2;
	}

	public String getSubscriberId1() {
		return subscriberId1;
	}

	public String getSubscriberId2() {
		return subscriberId2;
	}

	/**
	 * True only for "1" or "2"; null, "0" or any other text gives false.
	 */
	public boolean isDataConnected1() {
		return TextUtils.equals(iDataConnected1,"2") || TextUtils.equals(iDataConnected1,"1");
	}

	public String getiNumeric1() {
		return iNumeric1;
	}

	public String getiNumeric2() {
		return iNumeric2;
	}

	public String getiDataConnected1() {
		return iDataConnected1;
	}

	public String getiDataConnected2() {
		return iDataConnected2;
	}

	public String getSimCountryIso1() {
		return simCountryIso1;
	}

	public String getSimCountryIso2() {
		return simCountryIso2;
	}

	public String getDeviceSoftwareVersion1() {
		return deviceSoftwareVersion1;
	}

	public String getDeviceSoftwareVersion2() {
		return deviceSoftwareVersion2;
	}

	public String getVoiceMailAlphaTag1() {
		return voiceMailAlphaTag1;
	}

	public String getVoiceMailAlphaTag2() {
		return voiceMailAlphaTag2;
	}

	public String getVoiceMailNumber1() {
		return voiceMailNumber1;
	}

	public String getVoiceMailNumber2() {
		return voiceMailNumber2;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CTelephoneInfo getCTelephoneInfo() {
		if (instance == null) {
			instance = new CTelephoneInfo();
		}
		return instance;
	}

	public boolean isDataConnected2() {
		return TextUtils.equals(iDataConnected2,"2") || TextUtils.equals(iDataConnected2,"1");
	}

	public String getINumeric1() {
		return iNumeric1;
	}

	public String getINumeric2() {
		return iNumeric2;
	}

	/**
	 * Prefers a value longer than one character only when imeiSIM2 is set: with iNumeric1 "a" and
	 * iNumeric2 "bc" it returns "bc"; otherwise, or when neither qualifies, it returns iNumeric1
	 * as is, possibly null.
	 */
	public String getINumeric() {
		if (imeiSIM2 != null) {
			if (iNumeric1 != null && iNumeric1.length() > 1) {
				return iNumeric1;
			} else if (iNumeric2 != null && iNumeric2.length() > 1) {
				return iNumeric2;
			}
		}
		return iNumeric1;
	}

	/**
	 * 利用反射判断各卡槽SIM卡是否准备好，并设置属性
	 */
	public void setCTelephoneInfo(TelephonyManager telephonyManager) {
		// The standard single-SIM answer comes first, so it stands if the reflective lookups throw
		// before assigning.
		isSIM1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		isSIM2Ready = false;
		try {
			// Each flag is overwritten only when its lookup returns; if the Gemini call for slot 1
			// throws, slot 0 keeps its Gemini result unless the fallback below replaces it.
			isSIM1Ready = getSIMStateBySlot("getSimStateGemini", 0, telephonyManager);
			isSIM2Ready = getSIMStateBySlot("getSimStateGemini", 1, telephonyManager);
		} catch (GeminiMethodNotFoundException e) {
			e.printStackTrace();
			// 都是单卡
			try {
				// Fallback with the standard getSimState(int); if this throws too, the flags keep
				// what was set before, so isSIM2Ready stays false.
				isSIM1Ready = getSIMStateBySlot("getSimState", 0, telephonyManager);
				isSIM2Ready = getSIMStateBySlot("getSimState", 1, telephonyManager);
			} catch (GeminiMethodNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 反射获取手机相关信息
	 * 
	 * @param predictedMethodName
	 * @param slotID
	 * @return String 返回类型
	 * @throws GeminiMethodNotFoundException
	 */
	private static String getOperatorBySlot(String predictedMethodName, int slotID, TelephonyManager telephonyManager)
			throws GeminiMethodNotFoundException {
		String inumeric = null;
		try {
			// Resolves the runtime class of the given manager, so methods added by a subclass can
			// be found; getMethod finds only public methods taking one int.
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method method = telephonyClass.getMethod(predictedMethodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object value = method.invoke(telephonyManager, obParameter);
			if (value != null) {
				// Any non-null result is turned into text; a null result gives null.
				inumeric = value.toString();
			}
			return inumeric;
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, whether a missing method, a failed invocation or an exception thrown
			// by the method, is reported as this one checked type carrying the method name.
			throw new GeminiMethodNotFoundException(predictedMethodName);
		}
	}

	/**
	 * 校验SIM卡状态
	 * 
	 * @param predictedMethodName
	 * @param slotID
	 * @return boolean 返回类型
	 * @throws GeminiMethodNotFoundException
	 */
	private static boolean getSIMStateBySlot(String predictedMethodName, int slotID, TelephonyManager telephonyManager)
			throws GeminiMethodNotFoundException {

		boolean isReady = false;
		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method method = telephonyClass.getMethod(predictedMethodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object value = method.invoke(telephonyManager, obParameter);
			if (value != null) {
				// The result is parsed from its text, so a non-numeric result raises
				// NumberFormatException, which the catch below converts too; a null result counts
				// as not ready.
				int simState = Integer.parseInt(value.toString());
				if (simState == TelephonyManager.SIM_STATE_READY) {
					isReady = true;
				}
			}
			return isReady;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GeminiMethodNotFoundException(predictedMethodName);
		}
	}

	/**
	 * Private checked signal that a reflective lookup failed; callers use it to switch to the next
	 * method naming.
	 */
	private static class GeminiMethodNotFoundException extends Exception {
		private static final long serialVersionUID = -3241033488141442594L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}

	/**
	 * 获取双卡信息
	 * 
	 * @param telephonyManager
	 * @return JSONArray 返回类型
	 */
	public JSONArray getDualSimInfo(TelephonyManager telephonyManager) {
		JSONArray simInfoArray = new JSONArray();
		// Always two entries, slot 0 then slot 1; a slot whose lookups all fail still contributes
		// an object.
		JSONObject simInfo1 = getSlotIdSimInfo(0,telephonyManager);
		JSONObject simInfo2 = getSlotIdSimInfo(1,telephonyManager);
		simInfoArray.put(simInfo1);
		simInfoArray.put(simInfo2);
		return simInfoArray;
	}

	/**
	 * 获取对应SlotId卡信息
	 * 
	 * @param slotId
	 * @return JSONObject 返回类型
	 */
	public JSONObject getSlotIdSimInfo(int slotId,TelephonyManager telephonyManager) {
		String deviceId = null;
		String operatorName = null;
		String subscriberId = null;
		String simSerialNumber = null;
		String simCountryIso = null;
		try {
			// Gemini names first; the first lookup that throws abandons the rest, keeping fields
			// already assigned, and moves to the standard names below.
			deviceId = getOperatorBySlot("getDeviceIdGemini", slotId,telephonyManager);
			operatorName = getOperatorBySlot("getSimOperatorGemini", slotId,telephonyManager);
			telephonyManager.getLine1Number();
			subscriberId = getOperatorBySlot("getSubscriberIdGemini", slotId,telephonyManager);
			simSerialNumber = getOperatorBySlot("getSimSerialNumberGemini", slotId,telephonyManager);
			getOperatorBySlot("getNetworkTypeGemini", slotId,telephonyManager);
			simCountryIso = getOperatorBySlot("getSimCountryIsoGemini", slotId,telephonyManager);
			getOperatorBySlot("getDeviceSoftwareVersionGemini", slotId,telephonyManager);
			getOperatorBySlot("getVoiceMailAlphaTagGemini", slotId,telephonyManager);
			getOperatorBySlot("getVoiceMailNumberGemini", slotId,telephonyManager);
		} catch (GeminiMethodNotFoundException e) {
			e.printStackTrace();
			// 都是单卡
			try {
				deviceId = getOperatorBySlot("getDeviceId", slotId,telephonyManager);
				operatorName = getOperatorBySlot("getSimOperator", slotId,telephonyManager);
				try {
					// unused lookups, so a device without them keeps the values that follow
					getOperatorBySlot("getLine1Number", slotId,telephonyManager);
				} catch (GeminiMethodNotFoundException e2) {
					e2.printStackTrace();
				}
				// From here a throw ends the fallback, and fields not reached stay null or keep
				// their Gemini value; only the two wrapped lookups may fail without stopping it.
				subscriberId = getOperatorBySlot("getSubscriberId", slotId,telephonyManager);
				simSerialNumber = getOperatorBySlot("getSimSerialNumber", slotId,telephonyManager);
				try {
					getOperatorBySlot("getNetworkType", slotId,telephonyManager);
				} catch (GeminiMethodNotFoundException e2) {
					e2.printStackTrace();
				}
				simCountryIso = getOperatorBySlot("getSimCountryIso", slotId,telephonyManager);
				getOperatorBySlot("getDeviceSoftwareVersion", slotId,telephonyManager);
				getOperatorBySlot("getVoiceMailAlphaTag", slotId,telephonyManager);
				getOperatorBySlot("getVoiceMailNumber", slotId,telephonyManager);
			} catch (GeminiMethodNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		// Same five keys as getSingleSimInfo, so callers can read both arrays the same way.
		Map<String, Object> simInfo = new HashMap<String, Object>();
		simInfo.put("deviceId", deviceId);
		simInfo.put("operatorName", operatorName);
		simInfo.put("simCountryIso", simCountryIso);
		simInfo.put("subscriberId", subscriberId);
		simInfo.put("simSerialNumber", simSerialNumber);
		JSONObject simInfoObject = new JSONObject(simInfo);
		return simInfoObject;
	}

	/**
	 * 获取SIM卡信息
	 * 
	 * @return JSONArray 返回类型
	 */
	public JSONArray getSingleSimInfo(TelephonyManager telMgr) {
		// Calls the standard getters once, without slots, and wraps the single result in a
		// one-element array.
		String deviceId = telMgr.getDeviceId();
		telMgr.getLine1Number();
		String operatorName = telMgr.getSimOperatorName();
		String simCountryIso = telMgr.getSimCountryIso();
		String simSerialNumber = telMgr.getSimSerialNumber();
		String subscriberId = telMgr.getSubscriberId();
		telMgr.getNetworkType();
		telMgr.getDeviceSoftwareVersion();
		telMgr.getVoiceMailAlphaTag();
		telMgr.getVoiceMailNumber();

		Map<String, Object> simInfo = new HashMap<String, Object>();
		simInfo.put("deviceId", deviceId);
		simInfo.put("operatorName", operatorName);
		simInfo.put("simCountryIso", simCountryIso);
		simInfo.put("subscriberId", subscriberId);
		simInfo.put("simSerialNumber", simSerialNumber);
		JSONObject simInfoObject = new JSONObject(simInfo);
		JSONArray simInfoArray = new JSONArray();
		simInfoArray.put(simInfoObject);
		return simInfoArray;
	}
}
