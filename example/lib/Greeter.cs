namespace Greetings
{
    public class Greeter
    {
        public static int Count;
        private readonly string name;

        public Greeter(string name)
        {
            this.name = name;
            Count++;
        }

        public string Greet(Mood mood) => Format.Line(name, mood);

        public static Greeter Default() => new Greeter("world");

        public class Format
        {
            public static string Line(string name, Mood mood) => mood == Mood.Loud ? name.ToUpper() : name;
        }
    }

    public enum Mood { Calm, Loud }

    internal class Secret { }
}
