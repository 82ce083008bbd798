package app.signing;

/**
 * Two overloads give a rank for either kind of identifier.
 */
public interface ItemRanker
{
    int rankOf(X4.a_2 algorithmIdentifier);

    int rankOf(y4.n_2 digestAlgorithm);

}
