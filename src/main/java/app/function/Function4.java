package app.function;

/**
 * Function4<P1, P2, P3, P4, R> - 4개의 매개변수를 받는 함수형 인터페이스
 *
 * @param <P1> 첫 번째 매개변수의 타입
 * @param <P2> 두 번째 매개변수의 타입
 * @param <P3> 세 번째 매개변수의 타입
 * @param <P4> 네 번째 매개변수의 타입
 * @param <R>  함수의 반환 타입
 */
public interface Function4<P1, P2, P3, P4, R> extends kotlin.Function<R> {
    /**
     * Arguments follow type-parameter order, from p1 as P1 to p4 as P4.
     */
    R invoke(P1 p1, P2 p2, P3 p3, P4 p4);
}
