package app.function;

/**
 * Function0<R> - 매개변수가 없는 함수형 인터페이스
 * <p>
 * 반환 타입 R을 가지며 매개변수가 없는 함수를 표현합니다.
 *
 * @param <R> 함수의 반환 타입
 */
public interface Function0<R> extends kotlin.Function<R> {
    /**
     * 함수를 호출합니다.
     *
     * @return 함수의 실행 결과
     */
    R invoke();
}
