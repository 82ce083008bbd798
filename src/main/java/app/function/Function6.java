package app.function;

/**
 * Function6<P1, P2, P3, P4, P5, P6, R> - 6개의 매개변수를 받는 함수형 인터페이스
 *
 * @param <P1> 첫 번째 매개변수의 타입
 * @param <P2> 두 번째 매개변수의 타입
 * @param <P3> 세 번째 매개변수의 타입
 * @param <P4> 네 번째 매개변수의 타입
 * @param <P5> 다섯 번째 매개변수의 타입
 * @param <P6> 여섯 번째 매개변수의 타입
 * @param <R>  함수의 반환 타입
 */
public interface Function6<P1, P2, P3, P4, P5, P6, R> extends kotlin.Function<R> {
    /**
     * Arguments follow type-parameter order, from p1 as P1 to p6 as P6, and the result is R.
     */
    R invoke(P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6);
}
