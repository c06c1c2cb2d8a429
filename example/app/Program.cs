using Greetings;
using Greetings.Extensions;

namespace App
{
    public static class Program
    {
        public static void Main()
        {
            var greeter = new Greeter("reader");
            greeter.Print(Mood.Loud);
            GreeterExtensions.Print(Greeter.Default(), Mood.Calm);
            System.Console.WriteLine(Greeter.Count);
            var format = new Greeter.Format();
            Secret secret = null;
        }
    }
}
