package com.syrorix.framework.event

// 연결 처리가 완료됨을 알려주는 클래스
class DoneConnection
