package spatial.store;

public class Query
{
	/**
	 * The map role of a layer or label template.
	 */
	public enum Condition
	{
		UNKNOWN,
		CADASTER,
		LESO;

		/**
		 * Null or a name that is not a constant (case ignored) gives UNKNOWN.
		 */
		public static Condition parse(String name)
		{
			if (name != null)
				for (Condition condition : values())
					if (condition.name().equalsIgnoreCase(name.trim()))
						return condition;
			return UNKNOWN;
		}
	}
}
