namespace Greetings.Extensions
{
    public static class GreeterExtensions
    {
        public static void Print(this Greeter greeter, Mood mood) => System.Console.WriteLine(greeter.Greet(mood));
    }
}
