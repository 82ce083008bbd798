package app.function;

/**
 * Function3<P1, P2, P3, R> - 3개의 매개변수를 받는 함수형 인터페이스
 *
 * @param <P1> 첫 번째 매개변수의 타입
 * @param <P2> 두 번째 매개변수의 타입
 * @param <P3> 세 번째 매개변수의 타입
 * @param <R>  함수의 반환 타입
 */
public interface Function3<P1, P2, P3, R> extends kotlin.Function<R> {
    /**
     * Arguments follow type-parameter order, with each p matching its P.
     */
    R invoke(P1 p1, P2 p2, P3 p3);
}
