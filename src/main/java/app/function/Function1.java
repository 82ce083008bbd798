package app.function;

/**
 * Function1<P1, R> - 1개의 매개변수를 받는 함수형 인터페이스
 * <p>
 * 매개변수 타입 P1과 반환 타입 R을 가지는 함수를 표현합니다.
 *
 * @param <P1> 첫 번째 매개변수의 타입
 * @param <R>  함수의 반환 타입
 */
public interface Function1<P1, R> extends kotlin.Function<R> {
    /**
     * 함수를 호출합니다.
     *
     * @param p1 첫 번째 매개변수
     * @return 함수의 실행 결과
     */
    R invoke(P1 p1);
}
