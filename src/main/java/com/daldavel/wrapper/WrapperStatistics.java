package com.daldavel.wrapper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * A static wrapper over FlurryAgent; setActivity must be called first, because session start and
 * end use the static context.
 */
public class WrapperStatistics {
	private static WrapperStatistics wrapperStatistics = new WrapperStatistics();
	public static Context context;
	
	/*
	 * 이 WrapperStatistics 클래스의 인스턴스를 가져오는 함수 
	 */
	public static WrapperStatistics getInstance() {
		return wrapperStatistics;
	}
	
	/*
	 * 이 WrapperStatistics 클래스의 context 기본값 설정하는 함수
	 */
	public void setActivity(Context _context) {
		context = _context;
	}	
	
	/*
	 * Flurry 초기화
	 * Flurry를 초기화한다.
	 * @param strAppID: String 타입. 발급된 App ID
	 * @param isLocation: 위치정보 사용이 허가되었음을 의미한다.
	 */
	public static void FlurryStart(String strAppID, boolean isLocation) {
		// Flurry is told to use HTTPS before the session opens.
		FlurryAgent.setUseHttps(true);
		// Location reporting is only switched on here and never switched off.
		if(isLocation)
			FlurryAgent.setReportLocation(isLocation); // 위치정보 사용 설정
		FlurryAgent.onStartSession(context,strAppID);
	}
	
	/*
	 * Flurry에 데이터를 전송한다.
	 * @param String strEventID : String 타입. Event ID
	 * @param int i32DataNum : 넘기는 데이터의 개수
	 * @param data : 넘기는 데이터
	 */
	public static void FlurrySend(String strEventID,int i32DataNum,String[] strData) {
		// strData holds pairs: the odd index is the key and the even index before it is the value,
		// so it needs at least 2 × i32DataNum entries.
		Map<String,String> data = new HashMap<String,String>();
		// No event is sent when the count is zero.
		if(i32DataNum != 0) {
			for(int i=0;i<i32DataNum;i++)
			data.put(strData[i*2+1], strData[i*2]);
			FlurryAgent.onEvent(strEventID,data);
		}
		return;
	}
	
	/*
	 * Flurry로 사용자의 나이를 전송한다.
	 * @param int Age : 넣을 사용자의 나이
	 */		
	public static void FlurrySetAge(int Age) {
		FlurryAgent.setAge(Age);
	}

	/*
	 * Flurry로 사용자의 성별을  전송한다.
	 * @param byte Gender : 사용자의 성별
	 */	
	public static void FlurrySetGender(byte Gender) {
		FlurryAgent.setGender(Gender);
	}

	/*
	 * Flurry를 종료한다.
	 */		
	public static void FlurryEnd() {
		FlurryAgent.onEndSession(context);
	}

}
