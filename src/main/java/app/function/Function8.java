package app.function;

/**
 * Function8<P1, P2, P3, P4, P5, P6, P7, P8, R> - 8개의 매개변수를 받는 함수 인터페이스
 *
 * @param <P1> 첫 번째 매개변수의 타입
 * @param <P2> 두 번째 매개변수의 타입
 * @param <P3> 세 번째 매개변수의 타입
 * @param <P4> 네 번째 매개변수의 타입
 * @param <P5> 다섯 번째 매개변수의 타입
 * @param <P6> 여섯 번째 매개변수의 타입
 * @param <P7> 일곱 번째 매개변수의 타입
 * @param <P8> 여덟 번째 매개변수의 타입
 * @param <R>  함수의 반환 타입
 */
public interface Function8<P1, P2, P3, P4, P5, P6, P7, P8, R> extends kotlin.Function<R> { }
